package ru.evnotor.nexi.nexitaxi;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds what a user sees on a screen. */
final class Views {
    private Views() {
    }

    /** The first TextView under v, depth first, whose text is exactly text; null if none. */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

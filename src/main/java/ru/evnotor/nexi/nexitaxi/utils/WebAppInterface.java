package ru.evnotor.nexi.nexitaxi.utils;

import android.content.Context;
import android.webkit.JavascriptInterface;

import ru.evnotor.nexi.nexitaxi.listeners.MapListener;

/**
 * Bridge object registered as "Nexi" for assets/map.html. The page calls
 * Nexi.onMapInitialized(true|false) on the JavaBridge thread; listeners hop to the UI thread.
 */
public class WebAppInterface {
    private MapListener mListener;

    public WebAppInterface(Context context) {
    }

    public void setOnInitListener(MapListener listener) {
        mListener = listener;
    }

    @JavascriptInterface
    public void onMapInitialized(boolean init) {
        if (mListener != null) {
            mListener.onMapInitialized(init);
        }
    }
}

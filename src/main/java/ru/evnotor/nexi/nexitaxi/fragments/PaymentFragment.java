/*
 * Shows the payment choice, with its cash label set in a condensed Roboto font. It can announce a
 * chosen payment way to other components through a local "payment_update" broadcast that carries
 * an integer "payment" extra.
 */
package ru.evnotor.nexi.nexitaxi.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

public class PaymentFragment extends Fragment {

    public static final String FRAGMENT_TAG = "PaymentFragment";
    private TextView mCashTextView;
    private LocalBroadcastManager mLocalBroadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_payment, container, false);

        setHasOptionsMenu(false);

        mCashTextView = view.findViewById(R.id.cashTextView);
        Typeface RobotoCondensedLight = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/RobotoCondensed-Light.ttf");
        String title = getString(R.string.CASH);

        Spannable spannableTitle = new SpannableString(title);
        // The span covers the whole label, from 0 to its length; the font is loaded from the app's
        // assets each time the view is created.
        spannableTitle.setSpan(
                new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight),
                0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mCashTextView.setText(spannableTitle);

        return view;
    }

    private void setPayment(int paymentWay) {
        // The integer is sent unchanged under "payment", and only receivers registered for
        // "payment_update" on the same LocalBroadcastManager get it.
        Intent intent = new Intent("payment_update");
        intent.putExtra("payment", paymentWay);
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}

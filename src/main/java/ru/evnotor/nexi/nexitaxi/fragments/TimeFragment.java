/*
 * Lets the user choose when the current order should run, either from preset delays or from a
 * date/time picker. The choice is reported through local broadcasts, not direct calls:
 * "time_update" carries a time string, and "time_confirmation" says whether a picked time still
 * needs confirming. Two tab labels switch between the preset panel and the picker panel, and both
 * panels start hidden. onResume reads the active profile's current order to open the matching tab
 * and highlight the stored preset. onClick repeats that highlight each time a tab is chosen.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;
import ru.evnotor.nexi.nexitaxi.views.DatePicker;

public class TimeFragment extends Fragment implements View.OnClickListener, DatePicker.OnDateChangedListener {
    public final static String FRAGMENT_TAG = "TimeFragment";

    /**
     * Obtained in onCreate, before any view exists, because setTime and
     * notifyOnTimeConfirmationNeeded both send through it.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    private LinearLayout mNearestLinearLayout;
    private RelativeLayout mTimeRelativeLayout;
    private Button mNowButton;
    private Button mIn15MinButton;
    private Button mIn20MinButton;
    private Button mIn30MinButton;
    private TextView mNearestTextView;
    private TextView mTimeTextView;
    private DatePicker mDatePicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time, container, false);
        setHasOptionsMenu(false);

        mNearestTextView = view.findViewById(R.id.nearestTextView);
        mNearestTextView.setOnClickListener(this);
        mTimeTextView = view.findViewById(R.id.timeTextView);
        mTimeTextView.setOnClickListener(this);
        // Each label below gets one CustomTypefaceSpan covering its whole text, from 0 to its
        // length. The same asset font is loaded again before each label.
        Typeface RobotoCondensedLight = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/RobotoCondensed-Light.ttf");
        String str = getString(R.string.NEAREST);
        Spannable spanRange = new SpannableString(str);
        spanRange.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mNearestTextView.setText(spanRange);

        RobotoCondensedLight = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/RobotoCondensed-Light.ttf");
        str = getString(R.string.CHOOSE_TIME);
        spanRange = new SpannableString(str);
        spanRange.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight),
                0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTimeTextView.setText(spanRange);

        // Both panels stay hidden until onResume triggers a tab click, which reveals one of them.
        mNearestLinearLayout = view.findViewById(R.id.nearestLinearLayout);
        mNearestLinearLayout.setVisibility(View.GONE);

        mTimeRelativeLayout = view.findViewById(R.id.timeRelativeLayout);
        mTimeRelativeLayout.setVisibility(View.GONE);

        mNowButton = view.findViewById(R.id.nowButton);
        // Each preset button first highlights itself, then broadcasts its deadline code as the new
        // time.
        mNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateButtonsState(v);
                setTime(Order.AFTER_0_MIN);
            }
        });

        RobotoCondensedLight = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/RobotoCondensed-Light.ttf");
        str = getString(R.string.NOW);
        spanRange = new SpannableString(str);
        spanRange.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0,
                str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mNowButton.setText(spanRange);


        mIn15MinButton = view.findViewById(R.id.in15MinButton);
        mIn15MinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateButtonsState(v);
                setTime(Order.AFTER_15_MIN);
            }
        });

        RobotoCondensedLight = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/RobotoCondensed-Light.ttf");
        str = getString(R.string.AFTER_15_MIN);
        spanRange = new SpannableString(str);
        spanRange.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0,
                str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mIn15MinButton.setText(spanRange);


        mIn20MinButton = view.findViewById(R.id.in20MinButton);
        mIn20MinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateButtonsState(v);
                setTime(Order.AFTER_20_MIN);
            }
        });

        RobotoCondensedLight = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/RobotoCondensed-Light.ttf");
        str = getString(R.string.AFTER_20_MIN);
        spanRange = new SpannableString(str);
        spanRange.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0,
                str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mIn20MinButton.setText(spanRange);

        mIn30MinButton = view.findViewById(R.id.in30MinButton);
        mIn30MinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateButtonsState(v);
                setTime(Order.AFTER_30_MIN);
            }
        });

        RobotoCondensedLight = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/RobotoCondensed-Light.ttf");
        str = getString(R.string.AFTER_30_MIN);
        spanRange = new SpannableString(str);
        spanRange.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0,
                str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mIn30MinButton.setText(spanRange);

        mDatePicker = view.findViewById(R.id.datePicker);
        mDatePicker.setPickerType(6);
        // With this listener, any change in the picker broadcasts that confirmation is needed.
        mDatePicker.setOnDateChangedListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Urgent orders open the preset tab and restore its highlight from the stored deadline.
        // Any other time type opens the picker tab. performClick goes through onClick, which posts
        // its own work, so the tab switch happens after onResume returns.
        if(Order.TimeType.Urgent == NexiApplication.getActiveProfile().getCurrentOrder().getTimeType()) {
            mNearestTextView.performClick();
            restoreTimeState(NexiApplication.getActiveProfile().getCurrentOrder().getDeadline());
        }
        else {
            mTimeTextView.performClick();

        }

    }

    @Override
    public void onClick(final View v) {
        // Posting defers the switch to after the current event. The highlight is re-read from the
        // order's deadline each time. The preset tab clears the confirmation flag and the picker
        // tab sets it. A view other than the two labels only gets the highlight refresh.
        v.post(new Runnable() {
            @Override
            public void run() {
                restoreTimeState(NexiApplication.getActiveProfile().getCurrentOrder().getDeadline());
                if (v.equals(mNearestTextView)) {
                    v.setSelected(true);
                    mTimeTextView.setSelected(false);
                    notifyOnTimeConfirmationNeeded(false);
                    mNearestLinearLayout.setVisibility(View.VISIBLE);
                    mTimeRelativeLayout.setVisibility(View.GONE);
                } else if (v.equals(mTimeTextView)) {
                    mNearestTextView.setSelected(false);
                    v.setSelected(true);
                    notifyOnTimeConfirmationNeeded(true);
                    mNearestLinearLayout.setVisibility(View.GONE);
                    mTimeRelativeLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void setTime(String time) {
        // Receivers must match the "time_update" action and "time" extra names exactly.
        Intent intent = new Intent("time_update");
        intent.putExtra("time", time);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the picker's current value as the time, then clears the confirmation flag, so a
     * pending confirmation is settled by this call.
     */
    public void setTimeByDatePicker() {
        setTime(mDatePicker.getStringRepresentation());
        notifyOnTimeConfirmationNeeded(false);
    }

    private void notifyOnTimeConfirmationNeeded(boolean isConfirmationNeeded) {
        Intent intent = new Intent("time_confirmation");
        intent.putExtra("time_confirmation_needed", isConfirmationNeeded);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void updateButtonsState(View view) {
        // At most one button is selected: the one equal to the view. Passing null or any other
        // view clears all four.
        mNowButton.setSelected(mNowButton.equals(view));
        mIn15MinButton.setSelected(mIn15MinButton.equals(view));
        mIn20MinButton.setSelected(mIn20MinButton.equals(view));
        mIn30MinButton.setSelected(mIn30MinButton.equals(view));
    }

    // Deadline codes: "0" now, "1" in 15 min, "2" in 20 min, "4" in 30 min
    private void restoreTimeState(String deadline) {
        // equals is called on the constant, so a null deadline does not throw. null and any
        // unlisted code fall through and clear every highlight.
        if(Order.AFTER_0_MIN.equals(deadline)) {
            updateButtonsState(mNowButton);
        }
        else if(Order.AFTER_15_MIN.equals(deadline)) {
            updateButtonsState(mIn15MinButton);
        }
        else if(Order.AFTER_20_MIN.equals(deadline)) {
            updateButtonsState(mIn20MinButton);
        }
        else if(Order.AFTER_30_MIN.equals(deadline)) {
            updateButtonsState(mIn30MinButton);
        }
        else updateButtonsState(null);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth, int hour, int min, int customValuePosition) {
        // The date and time arguments are not used. The picker's value is read later by
        // setTimeByDatePicker, so this only flags that confirmation is needed.
        notifyOnTimeConfirmationNeeded(true);
    }
}

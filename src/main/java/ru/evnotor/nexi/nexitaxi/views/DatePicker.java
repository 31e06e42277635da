/*
 * Shows three NumberPickers in a row: a labelled day wheel of 30 entries counted from construction
 * time, then hours 00–23 and minutes 00–59. Every wheel reports to onValueChange, which rebuilds
 * the chosen instant through getCalendar and passes its fields to the listener;
 * getStringRepresentation formats the same instant. All date arithmetic and formatting use the
 * fixed GMT+03:00 zone and the ru_RU locale, so the device's own zone does not change the result.
 */
package ru.evnotor.nexi.nexitaxi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Picks a pickup time in Moscow time as three wheels: day (today and the next days), hour and
 * minute. It starts at the current time.
 */
public class DatePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

    /**
     * The month is zero-based, as Calendar.MONTH gives it, and customValuePosition is the day
     * wheel's index, 0 for the construction day.
     */
    public interface OnDateChangedListener {
        void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth, int hour, int min, int customValuePosition);
    }

    private static final int DAYS = 30;
    private static final Locale LOCALE = new Locale("ru", "RU");
    private static final TimeZone ZONE = TimeZone.getTimeZone("GMT+03:00");

    /**
     * Captured once at construction and never advanced; the day labels and getCalendar both count
     * from it, so a picker left open past midnight still counts from the old day.
     */
    private final Calendar today = Calendar.getInstance(ZONE, LOCALE);
    private final NumberPicker mDayPicker;
    private final NumberPicker mHourPicker;
    private final NumberPicker mMinutePicker;
    private OnDateChangedListener mListener;

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Label i is today plus i days, so index 0 is today and index 29 is the day 29 days later.
        String[] days = new String[DAYS];
        Calendar day = (Calendar) today.clone();
        for (int i = 0; i < DAYS; i++) {
            days[i] = format("d MMMM", day);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The maximum is DAYS - 1 because the wheel's values 0..29 index the 30 labels.
        mDayPicker = addPicker(DAYS - 1, days);
        mHourPicker = addPicker(23, null);
        mMinutePicker = addPicker(59, null);
        mHourPicker.setValue(today.get(Calendar.HOUR_OF_DAY));
        mMinutePicker.setValue(today.get(Calendar.MINUTE));
    }

    private NumberPicker addPicker(int max, String[] labels) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        if (labels != null) {
            picker.setDisplayedValues(labels);
            // With wrapping off, scrolling past the 30th day does not jump back to today.
            picker.setWrapSelectorWheel(false);
        } else {
            picker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    // Locale.US keeps the digits ASCII, so 7 shows as "07".
                    return String.format(Locale.US, "%02d", value);
                }
            });
        }
        picker.setOnValueChangedListener(this);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    /**
     * This picker has one layout (day, hour, minute); the type is accepted and changes nothing.
     */
    public void setPickerType(int type) {
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        mListener = listener;
    }

    private Calendar getCalendar() {
        Calendar calendar = (Calendar) today.clone();
        // Days are added to the captured time before hour and minute are overwritten: captured at
        // 23:50 with day 1, hour 0 and minute 5, the result is the next day at 00:05:00.000.
        calendar.add(Calendar.DAY_OF_MONTH, mDayPicker.getValue());
        calendar.set(Calendar.HOUR_OF_DAY, mHourPicker.getValue());
        calendar.set(Calendar.MINUTE, mMinutePicker.getValue());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static String format(String pattern, Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, LOCALE);
        // Builds a new formatter on each call; setTimeZone makes it print picker time rather than
        // device time.
        format.setTimeZone(ZONE);
        return format.format(calendar.getTime());
    }

    /**
     * The picked time as "d MMMM yyyy в HH:mm" (ru, GMT+03:00), the pattern the order screens
     * parse, e.g. "5 марта 2017 в 14:30".
     */
    public String getStringRepresentation() {
        return format("d MMMM yyyy в HH:mm", getCalendar());
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        if (mListener != null) {
            Calendar calendar = getCalendar();
            mListener.onDateChanged(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), mDayPicker.getValue());
        }
    }
}

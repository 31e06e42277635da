/*
 * Shows past orders in a RecyclerView, one row per Order, with its pickup address, its deadline
 * rewritten with a weekday, and a clock icon for preliminary orders. The adapter keeps the order
 * list, inflates rows in onCreateViewHolder and fills them in onBindViewHolder through setText,
 * which applies a condensed font and a color to each label. Taps and long presses on a row go by
 * position to the OnItemClickListener given at construction, and refill swaps in a new list and
 * redraws.
 */
package ru.evnotor.nexi.nexitaxi.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.model.Place;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

public class OrdersHistoryAdapter
        extends SelectableAdapter<OrdersHistoryAdapter.ViewHolder>
{
    /**
     * The first constructor stores the caller's list by reference, so refill later clears and
     * refills that same list object.
     */
    private final List<Order> mValues;
    private final OnItemClickListener mListener;

    /**
     * The fragment argument must implement OnItemClickListener, or the cast throws
     * ClassCastException here at construction.
     */
    public OrdersHistoryAdapter(List<Order> items, Object fragment) {
        mValues = items;
        mListener = (OnItemClickListener)fragment;
    }

    public OrdersHistoryAdapter(Object fragment) {
        mListener = (OnItemClickListener)fragment;
        mValues = new ArrayList<Order>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_orders_history, parent, false);
        return new ViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Order order = mValues.get(position);
        Place from = order.getFrom();
        // The address shows only when the order has a start Place with a non-empty address; both
        // branches set visibility because a recycled row may still carry the previous order's
        // state.
        if (from != null && !TextUtils.isEmpty(from.getAddress())){
            setText(holder.context, holder.address, from.getAddress(), ContextCompat.getColor(holder.context, R.color.colorAccentDefault));
            holder.address.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the view's space, so rows keep the same layout whether or not an
            // address is present.
            holder.address.setVisibility(View.INVISIBLE);
        }
        try {

            Locale locale = new Locale("ru", "RU");
            // The deadline must arrive in this Russian pattern; parsing and formatting share the
            // fixed GMT+03:00 zone, so the clock time stays the same and only the weekday is
            // added.
            SimpleDateFormat serverDateParser = new SimpleDateFormat("d MMMM yyyy в HH:mm", locale);
            serverDateParser.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
            Date d = serverDateParser.parse(order.getDeadline());
            SimpleDateFormat format = new SimpleDateFormat("EEEE, d MMMM yyyy в HH:mm", locale);
            format.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
            String dateText = format.format(d);
            // The first character is made upper case and the rest lower case, so a weekday such as
            // "понедельник, ..." becomes "Понедельник, ...".
            dateText = dateText.substring(0, 1).toUpperCase() + dateText.substring(1).toLowerCase();
            setText(holder.context, holder.date, dateText, ContextCompat.getColor(holder.context, R.color.gray));
            holder.date.setVisibility(View.VISIBLE);
        }
        catch (ParseException e) {
            // A deadline that does not parse hides the date row instead of breaking the bind.
            e.printStackTrace();
            holder.date.setVisibility(View.INVISIBLE);
        }

        if (order.getTimeType() == Order.TimeType.Preliminary)
            holder.clockHistory.setVisibility(View.VISIBLE);
        else
            holder.clockHistory.setVisibility(View.INVISIBLE);
    }

    /**
     * Loads the font from assets on every call and spans font and color over the whole string;
     * value must not be null, since its length sets the span ends.
     */
    private void setText(Context context, TextView textView, String value, int color) {
        Typeface RobotoCondensedLight = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Light.ttf");
        Spannable spannable = new SpannableString(value);
        spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(color), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Copies the new orders into the held list and redraws every row.
     */
    public void refill(List<Order> orders) {
        mValues.clear();
        mValues.addAll(orders);
        this.notifyDataSetChanged();
    }

    public Order getItem(int position) {
        return mValues.get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener,
            View.OnLongClickListener {
        public final TextView address;
        public final TextView date;
        public final ImageView clockHistory;
        public Context context;

        public ViewHolder(View view, Context context) {
            super(view);
            address = view.findViewById(R.id.id);
            date = view.findViewById(R.id.content);
            clockHistory = view.findViewById(R.id.clock_history);
            this.context = context;

            // The whole row is the click target, and both events are sent to the adapter's
            // listener.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while a layout is pending, and
            // that value is passed on unchanged.
            if (mListener != null)
                mListener.onListItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (mListener != null)
                mListener.onListItemLongClick(getAdapterPosition());
            // Returning true consumes the long press, so the plain click does not also fire.
            return true;
        }
    }
}

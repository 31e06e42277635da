/*
 * Lists the current order's settings (pickup, destination, time, payment, child seat, comments) as
 * rows that pair an icon with a two-line label. The adapter holds only which parameters to show,
 * as OrderParams wrappers built from OrderParam ordinals below the sentinel SizeOfEnumOrderParam.
 * Each bind reads the live value from the active profile's current order, so notifyDataSetChanged
 * is enough to show edits. getItemCount reports a fixed 1000 rows, and getActualPosition maps each
 * row back into the parameter list by modulo, so the rows repeat in a cycle. The constructor and
 * the refill methods build this list, and the refill methods also redraw.
 */
package ru.evnotor.nexi.nexitaxi.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Getter;
import lombok.Setter;
import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

public class ParamsAdapter extends RecyclerView.Adapter<ParamsAdapter.ViewHolder> {

    /**
     * Holds which parameters appear, in ordinal order; this list is cleared and refilled in place,
     * never swapped for another.
     */
    private List<OrderParams> params;

    public class OrderParams
    {
        @Getter
        @Setter
        private Order.OrderParam param;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        @Getter
        private final TextView paramTextView;
        @Getter
        private final ImageView paramImageView;
        @Getter
        private final Context context;

        public ViewHolder(Context context, View itemView)
        {
            super(itemView);
            paramTextView = itemView.findViewById(R.id.paramTextView);
            paramImageView = itemView.findViewById(R.id.paramImageView);
            this.context = context;
        }
    }

    /**
     * Adds every OrderParam whose ordinal is below the sentinel except excludeParam; for example,
     * with six entries before the sentinel, excluding one leaves five rows, and a null
     * excludeParam keeps all six.
     */
    public ParamsAdapter(Order.OrderParam excludeParam)
    {
        params = new ArrayList<OrderParams>();
        for (int i = 0; i < Order.OrderParam.SizeOfEnumOrderParam.ordinal(); i++)
        {
            if (Order.OrderParam.valueOf(i) != excludeParam)
            {
                OrderParams orderParams = new OrderParams();
                orderParams.setParam(Order.OrderParam.valueOf(i));
                params.add(orderParams);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_param, parent, false);
        return new ViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // An empty list leaves the row unchanged, because getActualPosition would return the raw
        // index and get would throw.
        if (params.size() > 0)
        {
            OrderParams orderParams = params.get(getActualPosition(position));
            String paramName = "";
            String paramValue = "";


            // определяем нужны картинки и текст для каждого типа параметра
            switch (orderParams.getParam())
            {
                case From:
                    paramName = holder.getContext().getString(R.string.FROM);
                    paramValue = NexiApplication.getActiveProfile().getCurrentOrder().getFrom().getAddress();
                    // Only a null pickup address becomes "..."; an empty one stays empty, unlike
                    // the To case below, which also replaces an empty value.
                    if (paramValue == null)
                        paramValue = "...";
                    holder.getParamImageView().setImageResource(R.drawable.from_whence_grey);
                    break;
                case To:
                    paramName = holder.getContext().getString(R.string.TO);
                    paramValue = NexiApplication.getActiveProfile().getCurrentOrder().getTo().getAddress();
                    if(TextUtils.isEmpty(paramValue))
                        paramValue = holder.getContext().getString(R.string.TELL_THE_DRIVER);
                    holder.getParamImageView().setImageResource(R.drawable.where_grey);
                    break;
                case Time:
                    paramName = holder.getContext().getString(R.string.TIME);
                    paramValue = NexiApplication.getActiveProfile().getCurrentOrder().getDeadline();
                    // The constant is the receiver of equalsIgnoreCase, so a null deadline just
                    // fails each test; any deadline that matches no constant is shown as it is.
                    if (Order.AFTER_0_MIN.equalsIgnoreCase(paramValue))
                        paramValue = holder.getContext().getString(R.string.NOW);
                    else if (Order.AFTER_15_MIN.equalsIgnoreCase(paramValue))
                        paramValue = holder.getContext().getString(R.string.AFTER_15_MIN);
                    else if (Order.AFTER_20_MIN.equalsIgnoreCase(paramValue))
                        paramValue = holder.getContext().getString(R.string.AFTER_20_MIN);
                    else if (Order.AFTER_30_MIN.equalsIgnoreCase(paramValue))
                        paramValue = holder.getContext().getString(R.string.AFTER_30_MIN);
                    holder.getParamImageView().setImageResource(R.drawable.time_grey);
                    break;
                case PaymentWay:
                    paramName = holder.getContext().getString(R.string.PAYMENT);
                    Order.Payment payment = NexiApplication.getActiveProfile().getCurrentOrder().getPayment();
                    // A payment outside the three cases leaves paramValue as the empty string, so
                    // only the name line shows.
                    switch (payment)
                    {
                        case Cash:
                            paramValue = holder.getContext().getString(R.string.CASH);
                            break;
                        case Cashless:
                            paramValue = holder.getContext().getString(R.string.CASHLESS);
                            break;
                        case Card:
                            paramValue = holder.getContext().getString(R.string.CARD);
                            break;
                    }
                    holder.getParamImageView().setImageResource(R.drawable.payment_grey);
                    break;
                case ChildSeat:
                    paramName = holder.getContext().getString(R.string.CHILD_SEAT);
                    int cs = NexiApplication.getActiveProfile().getCurrentOrder().getSv_child_chair();
                    switch (cs)
                    {
                        // No child seat shows the plain NO string, with no count.
                        case 0:
                            paramValue = holder.getContext().getString(R.string.NO);
                            break;
                        case 1:
                            // 1 uses YEAR1, 2 to 4 YEAR234 and 5 or more YO, for example 3 gives
                            // "YES (3 YEAR234)".
                            paramValue = String.format(new Locale("ru-RU"), "%s (%d %s)", holder.getContext().getString(R.string.YES), cs, holder.getContext().getString(R.string.YEAR1));
                            break;
                        case 2:
                        case 3:
                        case 4:
                            paramValue = String.format(new Locale("ru-RU"), "%s (%d %s)", holder.getContext().getString(R.string.YES), cs, holder.getContext().getString(R.string.YEAR234));
                            break;
                        default:
                            paramValue = String.format(new Locale("ru-RU"), "%s (%d %s)", holder.getContext().getString(R.string.YES), cs, holder.getContext().getString(R.string.YO));
                            break;
                    }
                    holder.getParamImageView().setImageResource(R.drawable.baby_chair_grey);
                    break;
                case Comments:
                    paramName = holder.getContext().getString(R.string.COMMENTS);
                    paramValue = NexiApplication.getActiveProfile().getCurrentOrder().getComment();
                    holder.getParamImageView().setImageResource(R.drawable.comments_grey);
                    break;
            }

            // The font is created from assets on every bind, not cached.
            Typeface RobotoCondensedLight = Typeface.createFromAsset(holder.getContext().getAssets(), "fonts/RobotoCondensed-Light.ttf");

            // The label is name, newline and value; the first span covers the name plus the
            // newline, which is why it ends at paramName.length()+1.
            Spannable spannable = new SpannableString(paramName + "\n" + paramValue);
            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight),0,paramName.length()+1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The value span is skipped for an empty value, so its end never lies past the text.
            if (!TextUtils.isEmpty(paramValue)) {
                spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), paramName.length() + 1, paramName.length() + 1 + paramValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.getParamTextView().setText(spannable);
        }
    }

    /**
     * The real number of parameters, as opposed to the fixed count that getItemCount reports.
     */
    public int getActualItemCount() {
        return params.size();
    }

    /**
     * Unlike getItemViewType, these pass the position through without wrapping; the
     * RecyclerView.Adapter defaults return 0 and NO_ID, so both paths give the same result unless
     * those defaults are overridden.
     */
    public int getActualItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public long getActualItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        // A fixed 1000 rows lets the list scroll on through repeated parameters; with fewer than
        // 1000 parameters, rows past the end wrap through getActualPosition.
        return 1000;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(getActualPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(getActualPosition(position));
    }

    /**
     * Wraps the position like binding does; with an empty list, get throws, so callers must check
     * getActualItemCount first.
     */
    public OrderParams getItem(int position) {
        return params.get(getActualPosition(position));
    }

    public int getActualPosition(int position) {
        int actualCount = getActualItemCount();
        // Positions below the count pass through unchanged and larger ones wrap by modulo; with
        // five parameters, position 7 gives 7 % 5 = 2, and with zero parameters the raw position
        // is returned.
        return position < actualCount || actualCount <= 0 ? position : position % actualCount;
    }

    /**
     * Copies newItems into the existing list rather than keeping the caller's list, then redraws.
     */
    public void refill(List<OrderParams> newItems) {
        if (params != null) {
            params.clear();
            params.addAll(newItems);
            this.notifyDataSetChanged();
        }
    }

    public void refillIfNeeded() {
        // Compares only the size with the full parameter count, so a list of the same length with
        // other contents is not rebuilt; a short list, as after an exclusion, gets every parameter
        // back.
        if (this.getActualItemCount() != Order.OrderParam.SizeOfEnumOrderParam.ordinal())
        {
            List<OrderParams> orderParams = new ArrayList<OrderParams>();
            for (int i = 0; i < Order.OrderParam.SizeOfEnumOrderParam.ordinal(); i++)
            {
                    OrderParams orderParam = new OrderParams();
                    orderParam.setParam(Order.OrderParam.valueOf(i));
                    orderParams.add(orderParam);
            }
            refill(orderParams);
        }
    }

    /**
     * Same build as the constructor, but it also redraws, so a shown list can switch which
     * parameter is hidden.
     */
    public void refill(Order.OrderParam excludeParam) {
        List<OrderParams> orderParams = new ArrayList<OrderParams>();
        for (int i = 0; i < Order.OrderParam.SizeOfEnumOrderParam.ordinal(); i++)
        {
            if (Order.OrderParam.valueOf(i) != excludeParam)
            {
                OrderParams orderParam = new OrderParams();
                orderParam.setParam(Order.OrderParam.valueOf(i));
                orderParams.add(orderParam);
            }
        }
        refill(orderParams);
    }
}

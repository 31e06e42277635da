/*
 * Lists the reasons a user can give for cancelling an order, one row per Order.CancelOrderReasons
 * value whose ordinal is below SizeOfCancelOrderReasons. Each row gets a string and an icon chosen
 * by the reason. The row that SelectableAdapter reports as selected has both its icon and its text
 * drawn in the accent colour. A tap toggles that row's selection before the listener hears of it.
 * The refill methods rebuild the list, either complete or without one reason.
 */
package ru.evnotor.nexi.nexitaxi.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.model.Order;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

/**
 * Адаптер для выбора причины отмены заказа
 */
public class CancelOrderAdapter extends SelectableAdapter<CancelOrderAdapter.ViewHolder> {

    /**
     * Notified after the selection toggle; with a null listener, taps still toggle selection.
     */
    private final SelectableAdapter.OnItemClickListener mListener;

    /**
     * Holds one cancel reason per row; the list stores these wrappers rather than the enum values
     * themselves.
     */
    public class OrderParams {

        private Order.CancelOrderReasons param;

        public Order.CancelOrderReasons getParam() {
            return param;
        }

        public void setParam(Order.CancelOrderReasons param) {
            this.param = param;
        }
    }

    private List<OrderParams> params;

    /**
     * Конструктор адаптера
     */

    public CancelOrderAdapter(SelectableAdapter.OnItemClickListener activity) {
        setMode(1);
        params = new ArrayList<>();
        // SizeOfCancelOrderReasons serves as the end marker: every reason with a lower ordinal is
        // listed in ordinal order, and the marker itself is not.
        for (int i=0;i<Order.CancelOrderReasons.SizeOfCancelOrderReasons.ordinal();i++) {
            OrderParams p = new OrderParams();
            p.setParam(Order.CancelOrderReasons.valueOf(i));
            params.add(p);
        }
        mListener = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_cancel_order, parent, false);
        return new ViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Nothing is bound while the list is empty.
        if (params.size() > 0) {
            String name;
            OrderParams orderParams = params.get(position);
            // Starts empty, so a reason the switch does not cover gets blank text, and its icon is
            // not reset.
            name = "";

            switch (orderParams.getParam()) {
                case OrderAccidentally:
                    name = holder.getContext().getString(R.string.order_accidentally);
                    holder.getParamImageView().setImageResource(R.drawable.attention);
                    break;
                case OrderHasError:
                    name = holder.getContext().getString(R.string.order_has_error);
                    holder.getParamImageView().setImageResource(R.drawable.error_order);
                    break;
                case TooLongToWait:
                    name = holder.getContext().getString(R.string.too_long_to_wait);
                    holder.getParamImageView().setImageResource(R.drawable.long_wait);
                    break;
                case DoNotLikeDriver:
                    name = holder.getContext().getString(R.string.do_not_like_driver);
                    holder.getParamImageView().setImageResource(R.drawable.bad_driver);
                    break;
                case DriverCancelled:
                    name = holder.getContext().getString(R.string.driver_cancelled);
                    holder.getParamImageView().setImageResource(R.drawable.cancel_driver);
                    break;
                case WillGoLater:
                    name = holder.getContext().getString(R.string.go_later);
                    holder.getParamImageView().setImageResource(R.drawable.later_driver);
                    break;
                case TooExpensive:
                    name = holder.getContext().getString(R.string.expensive);
                    holder.getParamImageView().setImageResource(R.drawable.expensive);
                    break;
                case GetAnotherCab:
                    name = holder.getContext().getString(R.string.get_another_cab);
                    holder.getParamImageView().setImageResource(R.drawable.street_taxi);
                    break;
                case OtherReason:
                    name = holder.getContext().getString(R.string.other);
                    holder.getParamImageView().setImageResource(R.drawable.other);
                    break;
            }

            // The font is loaded from assets again on every bind.
            Typeface RobotoCondensedLight = Typeface.createFromAsset(
                    holder.getContext().getAssets(), "fonts/RobotoCondensed-Light.ttf");
            Spannable spannable = new SpannableString(name);
            // Selection is looked up by row position, not by reason.
            if (isSelected(position)) {
                int colorAccent = ContextCompat.getColor(holder.getContext(), R.color.colorAccent);
                holder.getParamImageView().setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
                spannable.setSpan(new ForegroundColorSpan(colorAccent),
                        0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // Clearing the filter is needed because holders are recycled: a holder last bound
                // to the selected row would otherwise keep its accent tint.
                holder.getParamImageView().setColorFilter(null);
            }
            // The typeface span covers the whole text in both branches, on top of any colour span.
            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight),
                    0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.getParamTextView().setText(spannable);
        }
    }

    @Override
    public int getItemCount() { return params.size(); }

    @Override
    public int getItemViewType(int position) { return super.getItemViewType(position); }

    @Override
    public long getItemId(int position) { return super.getItemId(position); }

    public OrderParams getItem(int position) {
        return params.get(position);
    }

    /**
     * Copies the given entries into the existing list and redraws; the argument list itself is not
     * kept.
     */
    public void refill(List<OrderParams> newItems) {
        if (params !=null) {
            params.clear();
            params.addAll(newItems);
            notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the complete list unconditionally, dropping any reason excluded earlier.
     */
    public void refillIfNeeded() {
        ArrayList<OrderParams> ps = new ArrayList<>();
        for (int i=0;i<Order.CancelOrderReasons.SizeOfCancelOrderReasons.ordinal();i++) {
            OrderParams p = new OrderParams();
            p.setParam(Order.CancelOrderReasons.valueOf(i));
            ps.add(p);
        }
        refill(ps);
    }

    /**
     * Lists every reason except excludeParam. For example, excluding the reason at ordinal 2
     * leaves ordinals 0, 1, 3 and upward, so each row after it moves up by one position.
     */
    public void refill(Order.CancelOrderReasons excludeParam) {
        ArrayList<OrderParams> ps = new ArrayList<>();
        for (int i=0;i<Order.CancelOrderReasons.SizeOfCancelOrderReasons.ordinal();i++) {
            if (Order.CancelOrderReasons.valueOf(i) != excludeParam) {
                OrderParams p = new OrderParams();
                p.setParam(Order.CancelOrderReasons.valueOf(i));
                ps.add(p);
            }
        }
        refill(ps);
    }

    /**
     * Класс для отрисовки вьюхи
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView paramTextView;
        private final ImageView paramImageView;
        private final Context context;

        public ViewHolder(Context context, View itemView) {
            super(itemView);
            paramTextView = itemView.findViewById(R.id.paramTextView);
            paramImageView = itemView.findViewById(R.id.paramImageView);
            this.context = context;
            this.itemView.setOnClickListener(this);
            this.itemView.setOnLongClickListener(this);
        }

        public Context getContext() { return context; }

        public TextView getParamTextView() {
            return paramTextView;
        }

        public ImageView getParamImageView() {
            return paramImageView;
        }

        @Override
        public void onClick(View v) {
            // Selection is toggled before the listener runs, so the listener already sees the new
            // state.
            toggleSelection(getAdapterPosition(), true);
            if (mListener != null) mListener.onListItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press only notifies the listener and leaves the selection unchanged;
            // returning true stops a click from following it.
            if (mListener != null) mListener.onListItemLongClick(getAdapterPosition());
            return true;
        }
    }
}

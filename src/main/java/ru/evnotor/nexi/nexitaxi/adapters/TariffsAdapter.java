/*
 * Builds tariff cards for a RecyclerView from RosTaxiTariff objects. Each card shows a
 * two-typeface class caption with the lowercased category, plus a car model name and picture
 * chosen by the tariff's rate type. refill copies tariffs into the private list, and the adapter
 * reports a fixed 1000 rows, wrapping each position back into that list through getActualPosition
 * so the cards repeat. getItem returns null instead of throwing when no tariff exists at the
 * wrapped position.
 */
package ru.evnotor.nexi.nexitaxi.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RosTaxiTariff;

import java.util.ArrayList;
import java.util.List;

import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.utils.LogUtil;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

public class TariffsAdapter extends RecyclerView.Adapter<TariffsAdapter.ViewHolder> {

    private List<RosTaxiTariff> tariffs = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_tariff, parent,
                false);
        // Return a new holder instance
        return new ViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // An empty list leaves the holder unbound, because the position could not be wrapped into
        // range.
        if(tariffs.size() > 0){

            RosTaxiTariff t = tariffs.get(getActualPosition(position));

            // Both condensed typefaces are loaded from assets on every bind.
            Typeface RobotoCondensedLight = Typeface.createFromAsset(holder.getContext().getAssets(), "fonts/RobotoCondensed-Light.ttf");
            Typeface RobotoCondensedRegular = Typeface.createFromAsset(holder.getContext().getAssets(), "fonts/RobotoCondensed-Regular.ttf");

            String firstWord = holder.getContext().getString(R.string.classLabel);
            String secondWord = t.getCategory();
            // The caption is the label, a space, and the category in lower case; the category is
            // used without a null check.
            Spannable spannable = new SpannableString(firstWord + " " + secondWord.toLowerCase());
            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 0, firstWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The regular span starts at the space and runs to the end of the text. With a
            // 5-character label and the category "Comfort", the text is 13 characters long, so
            // light covers 0..5 and regular covers 5..13.
            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedRegular), firstWord.length(), firstWord.length() + secondWord.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.getClassTextView().setText(spannable);

            Typeface RobotoSlabBold = Typeface.createFromAsset(holder.getContext().getAssets(), "fonts/RobotoSlab-Bold.ttf");
            holder.getModelTextView().setTypeface(RobotoSlabBold);

            Rate.RateType type = t.getRate().getRateType();
            System.err.print(true);
            // Each listed rate type sets a model name and the matching car drawable; any other
            // type leaves both as the recycled holder last showed them.
            switch (type){
                case Econom:
                    holder.getModelTextView().setText(holder.getContext().getString(R.string.solaris));
                    holder.getCarImageView().setImageResource(R.drawable.hyundai_solaris);
                    break;
                case Comfort:
                    holder.getModelTextView().setText(holder.getContext().getString(R.string.focus));
                    holder.getCarImageView().setImageResource(R.drawable.ford_focus);
                    break;
                case Minivan:
                    holder.getModelTextView().setText(holder.getContext().getString(R.string.galaxy));
                    holder.getCarImageView().setImageResource(R.drawable.ford_galaxy);
                    break;
                case Business:
                    holder.getModelTextView().setText(holder.getContext().getString(R.string.equus));
                    holder.getCarImageView().setImageResource(R.drawable.hyundai_equus);
                    break;
            }
        }
    }

    public int getActualItemCount(){
        return tariffs.size();
    }

    public int getActualItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public long getActualItemId(int position){
        return super.getItemId(position);
    }

    /**
     * Fixed at 1000 so the list can keep scrolling through the real tariffs; getActualItemCount
     * gives the true size.
     */
    @Override
    public int getItemCount() {
        return 1000;
    }

    /**
     * Delegates with the wrapped position, though the base adapter's default view type does not
     * depend on position.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(getActualPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(getActualPosition(position));
    }

    /**
     * On an empty list the position stays out of range and the get throws. That case is logged and
     * turned into a null result, which callers must check.
     */
    public RosTaxiTariff getItem(int position){
        RosTaxiTariff tariff;
        try {
            tariff = tariffs.get(getActualPosition(position));
        }catch (IndexOutOfBoundsException e){
            LogUtil.Loge(e);
            tariff = null;
        }

        return tariff;
    }

    /**
     * For example, with 4 tariffs position 10 becomes 10 % 4 = 2. Positions under 4 pass through
     * unchanged, and with 0 tariffs any position is returned as is.
     */
    public int getActualPosition(int position){
        int actualPosition = position;
        int actualCount = getActualItemCount();
        if(position >= actualCount && actualCount > 0){
            actualPosition = position % actualCount;
        }
        return actualPosition;
    }

    /**
     * Copies the given tariffs so that later changes to the caller's list do not reach the
     * adapter, then makes every row rebind.
     */
    public void refill(List<RosTaxiTariff> tariffs){
        this.tariffs.clear();
        this.tariffs.addAll(tariffs);
        notifyDataSetChanged();
    }

    /**
     * Looks up the caption, model and car views once, and keeps the parent's context for strings,
     * assets and drawables.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        private final TextView classTextView;
        private final TextView modelTextView;
        private final ImageView carImageView;
        private final Context context;

        public ViewHolder(Context context, View itemView) {
            super(itemView);

            classTextView = itemView.findViewById(R.id.classTextView);
            modelTextView = itemView.findViewById(R.id.modelTextView);
            carImageView = itemView.findViewById(R.id.carImageView);

            this.context = context;
        }

        public TextView getClassTextView() {
            return classTextView;
        }

        public TextView getModelTextView() {
            return modelTextView;
        }

        public ImageView getCarImageView() {
            return carImageView;
        }

        public Context getContext() {
            return context;
        }
    }
}

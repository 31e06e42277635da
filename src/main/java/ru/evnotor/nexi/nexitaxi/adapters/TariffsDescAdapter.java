/*
 * Builds descriptive tariff cards for a RecyclerView. Each card has a class caption with the
 * category in upper case, set in two slab typefaces and tinted in the accent colour, above a car
 * picture chosen by the tariff's rate type. refill copies tariffs into the private list. The
 * adapter reports 1000 rows and maps positions back into that list with getActualPosition, so the
 * cards repeat. getItem lets an out-of-range lookup throw.
 */
package ru.evnotor.nexi.nexitaxi.adapters;

import android.content.Context;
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

import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RosTaxiTariff;

import java.util.ArrayList;
import java.util.List;

import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

public class TariffsDescAdapter extends RecyclerView.Adapter<TariffsDescAdapter.ViewHolder> {

    private List<RosTaxiTariff> tariffs = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_tariff_desc, parent,false);
        // Return a new holder instance
        return new ViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // An empty list leaves the holder unbound, because no position can be wrapped into range.
        if(tariffs.size() > 0){

            RosTaxiTariff t = tariffs.get(getActualPosition(position));

            Typeface RobotoSlabLight = Typeface.createFromAsset(holder.getContext().getAssets(), "fonts/RobotoSlab-Light.ttf");
            Typeface RobotoSlabRegular = Typeface.createFromAsset(holder.getContext().getAssets(), "fonts/RobotoSlab-Regular.ttf");

            String firstWord = holder.getContext().getString(R.string.classLabel);
            String secondWord = t.getCategory();
            // The caption is the label, a space, and the upper-cased category.
            Spannable spannable = new SpannableString(firstWord + " " + secondWord.toUpperCase());
            spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabLight), 0, firstWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The regular span starts at the space. With a 5-character label and the category
            // "Comfort", light covers 0..5 and regular covers 5..13.
            spannable.setSpan(new CustomTypefaceSpan("RobotoSlab", RobotoSlabRegular), firstWord.length(), firstWord.length() + secondWord.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int color = ContextCompat.getColor(holder.getContext(), R.color.colorAccent);
            // The colour span covers label, space and category together, on top of the two
            // typeface spans.
            spannable.setSpan(new ForegroundColorSpan(color), 0, firstWord.length() + secondWord.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.getClassTextView().setText(spannable);

            Rate.RateType type = t.getRate().getRateType();
            // Only the car picture depends on the rate type; other types keep the picture the
            // recycled holder last showed.
            switch (type){
                case Econom:
                    holder.getCarImageView().setImageResource(R.drawable.hyundai_solaris);
                    break;
                case Comfort:
                    holder.getCarImageView().setImageResource(R.drawable.ford_focus);
                    break;
                case Minivan:
                    holder.getCarImageView().setImageResource(R.drawable.ford_galaxy);
                    break;
                case Business:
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
     * Fixed at 1000 so scrolling cycles through the real tariffs; getActualItemCount gives the
     * true size.
     */
    @Override
    public int getItemCount() {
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

    public RosTaxiTariff getItem(int position){
        // With no tariffs the position is not wrapped, so this throws IndexOutOfBoundsException.
        return tariffs.get(getActualPosition(position));
    }

    /**
     * For example, with 3 tariffs position 7 becomes 7 % 3 = 1, while positions under 3 pass
     * through unchanged.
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
     * Copies the given tariffs into the adapter's own list, then makes every visible row rebind.
     */
    public void refill(List<RosTaxiTariff> tariffs){
        this.tariffs.clear();
        this.tariffs.addAll(tariffs);
        notifyDataSetChanged();
    }

    /**
     * Looks up the caption and car views once, the caption by its classNameTextView id, and keeps
     * the parent's context for strings, assets, colours and drawables.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        private final TextView classTextView;
        private final ImageView carImageView;

        private final Context context;

        public ViewHolder(Context context, View itemView) {
            super(itemView);

            classTextView = itemView.findViewById(R.id.classNameTextView);
            carImageView = itemView.findViewById(R.id.carImageView);

            this.context = context;
        }

        public TextView getClassTextView() {
            return classTextView;
        }

        public ImageView getCarImageView() {
            return carImageView;
        }

        public Context getContext() {
            return context;
        }
    }
}

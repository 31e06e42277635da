/*
 * Shows the active profile's tariffs as cards, one per RosTaxiTariff. Binding hands the tariff's
 * Rate to the card holder. The holder fills a nested list with every full tariff of the same rate
 * type, writes a class heading in two fonts, and picks a car model name and picture by rate type.
 * Only the card's choose button reports a click, with the card position.
 */
package ru.evnotor.nexi.nexitaxi.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavia.rostaxiclient.Rate;
import com.allavia.rostaxiclient.RosTaxiTariff;

import java.util.ArrayList;

import ru.evnotor.nexi.nexitaxi.NexiApplication;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

/**
 * Адаптер для карусели.
 */ 
public class CarouselAdapter extends SelectableAdapter<CarouselAdapter.ViewHolder> {

    private final SelectableAdapter.OnItemClickListener mListener;
    /**
     * Holds the list that getTariffs returned at construction; refill clears and refills this same
     * list object.
     */
    private final ArrayList<RosTaxiTariff> mRates;

    /**
     * Конструктор адаптера
     */

    public CarouselAdapter(SelectableAdapter.OnItemClickListener listener) {
        mListener = listener;
        mRates = NexiApplication.getActiveProfile().getTariffs();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_carousel, parent, false);
        return new ViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final RosTaxiTariff tariff = mRates.get(position);
        // A null tariff skips binding, so a recycled holder keeps the previous card's content.
        if (tariff != null) {
            Rate rate = tariff.getRate();
            holder.setRate(rate);
            holder.setCategory();
        }
    }

    @Override
    public int getItemCount() { return mRates.size();}

    public void refill(ArrayList<RosTaxiTariff> rates) {
        mRates.clear();
        mRates.addAll(rates);
        notifyDataSetChanged();
    }

    public RosTaxiTariff getItem(int position) {
        return (mRates.get(position));
    }

    // The card's own class's tariffs (day and night), as TariffPageFragment picks them.
    private static ArrayList<RosTaxiTariff> tariffsFullOf(Rate rate) {
        ArrayList<RosTaxiTariff> list = new ArrayList<>();
        for (RosTaxiTariff t : NexiApplication.getActiveProfile().getTariffsFull()) {
            // A null rate matches nothing, so the result is an empty list.
            if (rate != null && t.getRate().getRateType() == rate.getRateType()) list.add(t);
        }
        return list;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Rate mRate;
        private TextView mClassTextView;
        private TextView mModelTextView;

        public Context context;
        private Button mButton;

        private RecyclerView mRecyclerView;
        private TariffAdapter mAdapter;
        private ImageView mCarImageView;

        public ViewHolder(View view, Context context) {
            super(view);
            
            mClassTextView = view.findViewById(R.id.classTextView);
            mModelTextView = view.findViewById(R.id.modelTextView);
            mCarImageView = view.findViewById(R.id.carImageView);
            // mRate is still null at this point, so the nested list starts empty until setRate
            // replaces this adapter.
            mAdapter = new TariffAdapter(tariffsFullOf(mRate), mRate, 0);
            mRecyclerView = view.findViewById(R.id.recycler_view);
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            mRecyclerView.setLayoutManager(linearLayoutManager);
            mRecyclerView.setAdapter(mAdapter);
            mButton = view.findViewById(R.id.chooseButton);
            // Only the button is wired for clicks; taps elsewhere on the card are not reported.
            mButton.setOnClickListener(this);
            this.context = context;
        }

        public Rate getRate() { return mRate; }


        /**
         * Each bind builds a fresh TariffAdapter for the new rate and sets it on the nested
         * RecyclerView, so nothing from the previous card's list carries over. Must run before
         * setCategory, which reads mRate.
         */
        public void setRate(Rate rate) {
            mRate = rate;
            mAdapter = new TariffAdapter(tariffsFullOf(mRate), mRate, 0);
            mRecyclerView.setAdapter(mAdapter);
        }

        /**
         * Needs setRate to have run first, since it reads mRate's name and type. Example: a
         * 5-character label and a 7-character name give a 13-character heading, light from 0 to 5
         * and regular from 5 to 13.
         */
        public void setCategory() {
            Typeface RobotoCondensedLight = Typeface.createFromAsset(
                    context.getAssets(), "fonts/RobotoCondensed-Light.ttf");
            Typeface RobotoCondensedRegular = Typeface.createFromAsset(
                    context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
            String firstWord = context.getString(R.string.classLabel);
            String secondWord = mRate.getName();
            Spannable spannable = new SpannableString(firstWord + " " + secondWord.toLowerCase());
            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight), 
            	0, firstWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The second span starts at the space after the first word and runs to the text's
            // end, covering the whole name.
            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedRegular),
                firstWord.length(), firstWord.length() + secondWord.length() + 1,
            	Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mClassTextView.setText(spannable);
            Typeface RobotoSlabBold = Typeface.createFromAsset(
                    context.getAssets(), "fonts/RobotoSlab-Bold.ttf");
            mModelTextView.setTypeface(RobotoSlabBold);

            // Only these four rate types set a model name and picture; any other type leaves
            // whatever the recycled holder showed before.
            switch (mRate.getRateType()) {
                case Econom:
                    mModelTextView.setText(context.getString(R.string.solaris));
                    mCarImageView.setImageResource(R.drawable.hyundai_solaris);
                    break;
                case Comfort:
                    mModelTextView.setText(context.getString(R.string.focus));
                    mCarImageView.setImageResource(R.drawable.ford_focus);
                    break;
                case Minivan:
                    mModelTextView.setText(context.getString(R.string.galaxy));
                    mCarImageView.setImageResource(R.drawable.ford_galaxy);
                    break;
                case Business:
                    mModelTextView.setText(context.getString(R.string.equus));
                    mCarImageView.setImageResource(R.drawable.hyundai_equus);
                    break;
            }
        }

        
        @Override
        public void onClick(View view) {
            // Reports the position of the card whose button was pressed.
            if (mListener != null) mListener.onListItemClick(getAdapterPosition());
        }

    }
}

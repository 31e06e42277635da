/*
 * Shows the place categories (nearby, favourites, metro, airports, train stations) as selectable
 * rows, each with an icon and a label. The adapter builds one PlaceParams per PlaceParam ordinal
 * below the sentinel PlaceParamEnumSize and repeats them over 1000 rows through getActualPosition.
 * A tap toggles the SelectableAdapter selection at that row and then notifies the
 * OnItemClickListener. Binding colors the label and tints the icon with colorAccent when the row
 * is selected, and uses colorAccentDefault otherwise.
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

import lombok.Getter;
import lombok.Setter;
import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.model.Place;
import ru.evnotor.nexi.nexitaxi.views.CustomTypefaceSpan;

public class PlacesAdapter extends SelectableAdapter<PlacesAdapter.ViewHolder> {

    private List<PlaceParams> params;
    private final OnItemClickListener mListener;

    public class PlaceParams
    {
        @Getter
        @Setter
        private Place.PlaceParam param;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener,
            View.OnLongClickListener {
        @Getter
        private final TextView paramTextView;
        @Getter
        private final ImageView paramImageView;
        @Getter
        private final Context context;

        public ViewHolder(Context context, View itemView) {
            super(itemView);
            paramTextView = itemView.findViewById(R.id.paramTextView);
            paramImageView = itemView.findViewById(R.id.paramImageView);
            this.context = context;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Selection is toggled before the listener runs, so the listener sees the updated
            // selection; it is keyed by the raw row index, not the wrapped one.
            PlacesAdapter.this.toggleSelection(getAdapterPosition(), true);
            if (mListener != null)
                mListener.onListItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (mListener != null)
                mListener.onListItemLongClick(getAdapterPosition());
            // Consumes the long press so the plain click, and its selection toggle, do not also
            // fire.
            return true;
        }
    }

    public PlacesAdapter(OnItemClickListener listener)
    {
        mListener = listener;
        // The SelectableAdapter mode is set before any rows exist.
        this.setMode(1);

        params = new ArrayList<PlaceParams>();
        // Adds every PlaceParam whose ordinal is below the sentinel, in ordinal order, with none
        // excluded.
        for (int i = 0; i < Place.PlaceParam.PlaceParamEnumSize.ordinal(); i++)
        {
            PlaceParams placeParams = new PlaceParams();
            placeParams.setParam(Place.PlaceParam.valueOf(i));
            params.add(placeParams);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_place, parent, false);
        return new ViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        if (params.size() > 0)
        {
            // The place is found by the wrapped position, while isSelected below takes the raw
            // position, so with five places rows 2 and 7 show the same place but keep separate
            // selection state.
            PlaceParams placeParams = params.get(getActualPosition(position));
            String paramName = "";

            // определяем нужны картинки и текст для каждого типа параметра
            switch (placeParams.getParam())
            {
                case Near:
                    paramName = holder.getContext().getString(R.string.NEAR);
                    holder.getParamImageView().setImageResource(R.drawable.nearby_grey);
                    break;
                case Love:
                    paramName = holder.getContext().getString(R.string.LOVE);
                    holder.getParamImageView().setImageResource(R.drawable.favorite_grey);
                    break;
                case Metro:
                    paramName = holder.getContext().getString(R.string.METRO);
                    holder.getParamImageView().setImageResource(R.drawable.metro_grey);
                    break;
                case Airport:
                    paramName = holder.getContext().getString(R.string.AIRPORTS);
                    holder.getParamImageView().setImageResource(R.drawable.airport_grey);
                    break;
                case Train:
                    paramName = holder.getContext().getString(R.string.TRAINS);
                    holder.getParamImageView().setImageResource(R.drawable.stations_grey);
                    break;
            }

            Typeface RobotoCondensedLight = Typeface.createFromAsset(holder.getContext().getAssets(), "fonts/RobotoCondensed-Light.ttf");
            Spannable spannable = new SpannableString(paramName);
            int colorYellow = ContextCompat.getColor(holder.getContext(), R.color.colorAccent); //TODO: вынести проверку цвета куда-нибудь в app класс
            int colorGray = ContextCompat.getColor(holder.getContext(), R.color.colorAccentDefault);
            spannable.setSpan(new CustomTypefaceSpan("RobotoCondensed", RobotoCondensedLight),0,paramName.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The whole label gets one color, chosen from the selection state of this row.
            spannable.setSpan(new ForegroundColorSpan(isSelected(position) ? colorYellow : colorGray),0,paramName.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.getParamTextView().setText(spannable);

            if (isSelected(position))
                holder.getParamImageView().setColorFilter(colorYellow, PorterDuff.Mode.SRC_IN);
            else
                holder.getParamImageView().setColorFilter(null);
        }
    }

    public int getActualItemCount() {
        return params.size();
    }

    public int getActualItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public long getActualItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        // A fixed 1000 rows gives the repeating list; the true count comes from
        // getActualItemCount.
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

    public PlaceParams getItem(int position) {
        return params.get(getActualPosition(position));
    }

    public int getActualPosition(int position) {
        int actualCount = getActualItemCount();
        // Same wrapping as in ParamsAdapter: below the count the position passes through, above it
        // the modulo is taken, and with no places the raw position is returned.
        return position < actualCount || actualCount <= 0 ? position : position % actualCount;
    }

    /**
     * Copies newItems into the held list and redraws; selection state is left as it was, still
     * keyed by row index.
     */
    public void refill(List<PlaceParams> newItems) {
        params.clear();
        params.addAll(newItems);
        this.notifyDataSetChanged();
    }
}

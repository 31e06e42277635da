/*
 * Holds a list of items of any type and binds each one into an item_address_place row. refill
 * replaces the whole list, and getItem reads it back by position. Taps and long taps go to the
 * SelectableAdapter.OnItemClickListener given at construction.
 */
package ru.evnotor.nexi.nexitaxi.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.model.Place;
import ru.evnotor.nexi.nexitaxi.yandex.YandexMapsAddress;

/**
 * Lists found addresses: a Place shows its address, a YandexMapsAddress its name over its region.
 * A tap reports the row's position to the listener.
 */
public class AddressSearchAdapter<T> extends RecyclerView.Adapter<AddressSearchAdapter<T>.ViewHolder> {

    private final List<T> items = new ArrayList<>();
    private final SelectableAdapter.OnItemClickListener mListener;

    public AddressSearchAdapter(SelectableAdapter.OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Copies the given elements into the adapter's own list, so later changes to the newItems list
     * do not show. notifyDataSetChanged then rebinds every row. A null argument throws from
     * addAll.
     */
    public void refill(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address_place, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        T item = items.get(position);
        // Items must be either YandexMapsAddress or Place; anything else fails the Place cast
        // below.
        if (item instanceof YandexMapsAddress) {
            holder.name.setText(((YandexMapsAddress) item).getDisplayName());
            holder.region.setText(((YandexMapsAddress) item).getValue());
            holder.region.setVisibility(View.VISIBLE);
        } else {
            holder.name.setText(((Place) item).getAddress());
            holder.region.setVisibility(View.GONE);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView name;
        final TextView region;

        ViewHolder(View view) {
            super(view);
            // The row layout's id and content views serve as the name and region lines.
            name = view.findViewById(R.id.id);
            region = view.findViewById(R.id.content);
            // The row layout's trash view has no use in this list, so it is hidden when the layout
            // has one.
            View trash = view.findViewById(R.id.trash);
            if (trash != null)
                trash.setVisibility(View.GONE);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION while a row is being removed or right after the
            // data was reset, so taps at those moments are dropped.
            if (mListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                mListener.onListItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (mListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                mListener.onListItemLongClick(getAdapterPosition());
            // The long tap is always consumed, so no click follows it.
            return true;
        }
    }
}

/*
 * Feeds a RecyclerView with a list of ages that seems endless. It reports 1000 items and folds
 * every adapter position back onto the real list by modulo. The list starts as 0 up to one below
 * ActiveProfile.MAX_CHILD_AGE, and refill can replace it. Each row shows the number, or a string
 * resource for age 0. Taps are passed to the listener with the unfolded position.
 */
package ru.evnotor.nexi.nexitaxi.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.evnotor.nexi.nexitaxi.R;
import ru.evnotor.nexi.nexitaxi.model.ActiveProfile;

/**
 * Адаптер списка возрастов
 */
public class AgesAdapter extends SelectableAdapter<AgesAdapter.ViewHolder> {

    /**
     * Receives click and long-click positions; when null, taps are simply ignored.
     */
    private final SelectableAdapter.OnItemClickListener mListener;

    private List<Integer> params;

    /**
     * Конструктор адаптера
     */

    public AgesAdapter(SelectableAdapter.OnItemClickListener listener) {
        mListener = listener;
        setMode(1);
        params = new ArrayList<>();
        // Builds the default entries 0, 1, … MAX_CHILD_AGE - 1, so age 0 is always the first row.
        for (int i=0;i<ActiveProfile.MAX_CHILD_AGE;i++)
            params.add(i);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.text_view, parent, false);
        return new ViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // With an empty list there is no entry to read, so the holder is left as it was.
        if (params.size()>0) {
            int age = params.get(getActualPosition(position));
            // Age 0 is shown as the R.string.NO text rather than the digit.
            String s = (age == 0) ? holder.getContext().getString(R.string.NO) : String.valueOf(age);
            holder.getAgeTextView().setText(s);
        }
    }

    public int getActualItemCount() { return params.size(); }

    public int getActualItemViewType(int position) { return super.getItemViewType(position); }

    public long getActualItemId(int position) { return super.getItemId(position); }

    /**
     * A fixed count of 1000 lets the list scroll far past the real entries; every position beyond
     * them repeats through getActualPosition.
     */
    @Override
    public int getItemCount() { return 1000; }

    @Override
    public int getItemViewType(int position) { return super.getItemViewType(getActualPosition(position)); }

    @Override
    public long getItemId(int position) { return super.getItemId(getActualPosition(position)); }

    public Integer getItem(int position) {
        return params.get(getActualPosition(position));
    }

    /**
     * Folds a position onto the real list: with 12 ages, position 25 gives 25 % 12 = 1. Positions
     * below the count, and any position while the list is empty, come back unchanged.
     */
    public int getActualPosition(int position) {
        int actualPosition = position;
        int actualCount = getActualItemCount();
        if (position >= actualCount && actualCount > 0) actualPosition = position % actualCount;
        return actualPosition;
    }

    /**
     * Replaces the entries in place and redraws; getItemCount stays 1000, so only the repeat
     * period changes.
     */
    public void refill(List<Integer> ages) {
        params.clear();
        params.addAll(ages);
        notifyDataSetChanged();
    }

    /**
     * Класс для отрисовки вьюхи
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView ageTextView;
        private final Context context;

        public ViewHolder(Context context, View itemView) {
            super(itemView);
            ageTextView = itemView.findViewById(R.id.ageTextView);
            this.context = context;
            this.itemView.setOnClickListener(this);
            this.itemView.setOnLongClickListener(this);
        }

        public Context getContext() { return context; }

        public TextView getAgeTextView() {
            return ageTextView;
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is the unfolded position, up to 999; the listener has to pass it
            // through getItem or getActualPosition to reach the age.
            if (mListener != null) mListener.onListItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (mListener != null) mListener.onListItemLongClick(getAdapterPosition());
            return true;
        }
    }
}

package ru.evnotor.nexi.nexitaxi.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps which adapter positions are selected. In mode 1 (single choice) selecting a row clears
 * every other row and a selected row stays selected when tapped again; in any other mode each
 * toggle flips its row.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        boolean onListItemClick(int position);

        void onListItemLongClick(int position);
    }

    private final SparseBooleanArray selectedItems = new SparseBooleanArray();
    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    /**
     * With notify set, the rows whose state changed are rebound.
     */
    public void toggleSelection(int position, boolean notify) {
        if (position == RecyclerView.NO_POSITION)
            return;
        List<Integer> changed = new ArrayList<>();
        if (mode == 1) {
            if (isSelected(position))
                return;
            changed.addAll(getSelectedItems());
            selectedItems.clear();
            selectedItems.put(position, true);
        } else if (isSelected(position)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        changed.add(position);
        if (notify) {
            for (int item : changed)
                notifyItemChanged(item);
        }
    }

    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++)
            items.add(selectedItems.keyAt(i));
        return items;
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }
}

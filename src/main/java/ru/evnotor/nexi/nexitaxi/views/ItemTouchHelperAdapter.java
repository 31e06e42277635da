/*
 * Contract for removing an item at a position and moving items between positions.
 */
package ru.evnotor.nexi.nexitaxi.views;

public interface ItemTouchHelperAdapter {
    void onItemDismiss(int position);
    boolean onItemMove(int oldPosition, int newPosition);
}

/*
 * Callback receiving the place that an address changed to.
 */
package ru.evnotor.nexi.nexitaxi.listeners;

import ru.evnotor.nexi.nexitaxi.model.Place;

public interface OnAddressChangedListener {
    void onAddressChanged(Place address);
}

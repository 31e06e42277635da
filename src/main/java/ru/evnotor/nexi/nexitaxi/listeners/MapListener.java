/*
 * Callback reporting whether map initialization succeeded or failed.
 */
package ru.evnotor.nexi.nexitaxi.listeners;

public interface MapListener {
    void onMapInitialized(boolean success);
}

/*
 * Callback receiving whether a window gained or lost focus.
 */
package ru.evnotor.nexi.nexitaxi.listeners;

public interface WindowFocusChangedListener {
    void onWindowFocusChanged(boolean hasFocus);
}

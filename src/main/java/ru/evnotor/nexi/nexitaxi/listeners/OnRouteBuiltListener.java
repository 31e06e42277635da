/*
 * Callback receiving a built route's duration and distance as integers.
 */
package ru.evnotor.nexi.nexitaxi.listeners;

public interface OnRouteBuiltListener {
    void onRouteBuilt(int duration, int distance);
}

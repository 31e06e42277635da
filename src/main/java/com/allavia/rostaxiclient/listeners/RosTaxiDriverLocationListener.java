/*
 * Delivers the driver's position as a Location, or a failure status code.
 */
package com.allavia.rostaxiclient.listeners;

import android.location.Location;

public interface RosTaxiDriverLocationListener {
    void onDriverLocationSuccess(Location location);

    void onFailure(int statusCode);
}

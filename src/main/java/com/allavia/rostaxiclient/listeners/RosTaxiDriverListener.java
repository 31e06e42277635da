/*
 * Delivers a fetched RosTaxiDriver, or a failure with its status code.
 */
package com.allavia.rostaxiclient.listeners;

import com.allavia.rostaxiclient.RosTaxiDriver;

public interface RosTaxiDriverListener {
    void onDriverSuccess(RosTaxiDriver driver);

    void onFailure(int statusCode);
}

/*
 * Delivers the parsed RosTaxiOrderStatusResponse on success, or a failure with its status code.
 */
package com.allavia.rostaxiclient.listeners;

import com.allavia.rostaxiclient.RosTaxiOrderStatusResponse;

public interface RosTaxiOrderStatusListener {
    void onStatusSuccess(RosTaxiOrderStatusResponse response);

    void onFailure(int statusCode);
}

/*
 * Delivers the order history as an array, or a failure status code.
 */
package com.allavia.rostaxiclient.listeners;

import com.allavia.rostaxiclient.RosTaxiOrder;

public interface RosTaxiOrdersHistoryListener {
    void onStatusSuccess(RosTaxiOrder[] orders);

    void onFailure(int statusCode);
}

/*
 * Delivers the id of a newly made order, or a failure status code.
 */
package com.allavia.rostaxiclient.listeners;

public interface RosTaxiOrderMakeListener {
    void onOrderMakeResponse(String orderId);

    void onFailure(int statusCode);
}

/*
 * Reports success of a cancel request, or a failure with its status code.
 */
package com.allavia.rostaxiclient.listeners;

public interface RosTaxiCancelOrderListener {
    void onStatusSuccess();

    void onFailure(int statusCode);
}

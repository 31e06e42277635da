/*
 * Delivers a profile reply, a bare success that carries no data, or a failure status code.
 */
package com.allavia.rostaxiclient.listeners;

import com.allavia.rostaxiclient.RosTaxiClientProfileResponse;

public interface RosTaxiUpdateProfileListener {
    void onSuccess(RosTaxiClientProfileResponse response);

    void onSuccess();

    void onFailure(int statusCode);
}

/*
 * Delivers two tariff lists, tariffs and tariffsFull, together in one call, or a failure status
 * code.
 */
package com.allavia.rostaxiclient.listeners;

import com.allavia.rostaxiclient.RosTaxiTariff;

import java.util.ArrayList;

public interface RosTaxiTariffsListener {
    void onTariffsResponse(ArrayList<RosTaxiTariff> tariffs, ArrayList<RosTaxiTariff> tariffsFull);

    void onFailure(int statusCode);
}

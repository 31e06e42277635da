/*
 * Groups one parsed tariff with untyped services and zones data in public fields.
 */
package com.allavia.rostaxiclient;

public class RosTaxiTariffs {
    public Object services;
    public RosTaxiTariff tariff;
    public Object zones;
}

/*
 * Gson fills the three private fields from the profile reply; a key missing from the JSON leaves
 * its getter returning null.
 */
package com.allavia.rostaxiclient;

/**
 * Gson target of the passenger profile reply.
 */
public class RosTaxiClientProfileResponse {
    private String name;
    private String phone;
    private String email;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}

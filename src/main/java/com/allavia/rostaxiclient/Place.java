package com.allavia.rostaxiclient;

/**
 * Gson target of an order's from/to point in the history reply.
 */
public class Place {
    private String address;
    private double lat;
    private double lon;
    private String comment;

    public String getAddress() {
        return address;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getComment() {
        return comment;
    }
}

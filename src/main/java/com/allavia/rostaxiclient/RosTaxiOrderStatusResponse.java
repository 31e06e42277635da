package com.allavia.rostaxiclient;

/**
 * Gson target of the order status reply.
 */
public class RosTaxiOrderStatusResponse {
    private int status;
    private String comment;
    private double sum;
    private String driver;

    /** Never null: codes without a name map to Unknown. */
    public RosTaxiOrderStatus getStatus() {
        return RosTaxiOrderStatus.valueOf(status);
    }

    public String getComment() {
        return comment;
    }

    public double getSum() {
        return sum;
    }

    public String getDriverId() {
        return driver;
    }
}

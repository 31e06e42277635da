/*
 * Maps numeric order status codes to named constants, and each constant keeps its code for
 * getValue. valueOf(int) is the reverse lookup and never returns null: any code it does not list,
 * 999 included, falls to the default and yields the Unknown constant.
 */
package com.allavia.rostaxiclient;

public
enum RosTaxiOrderStatus {
    /**
     * The declaration order differs from the code order. Created is 1 and SearchingDriver is 0, so
     * ordinal() and compareTo follow this listing, not the codes.
     */
    DKRosTaxiOrderStatusCreated(1),
    DKRosTaxiOrderStatusSearchingDriver(0),
    DKRosTaxiOrderStatusDriverDrivingToClient(10),
    DKRosTaxiOrderStatusDriverArrivedToClient(20),
    DKRosTaxiOrderStatusOperatorCallingClient(30),
    DKRosTaxiOrderStatusDriverCarriesClient(40),
    DKRosTaxiOrderStatusCanceled(70),
    DKRosTaxiOrderStatusFinished(50),
    DKRosTaxiOrderStatusDriverNotFoundByTimeout(80),
    DKRosTaxiOrderStatusUnknown(999)

    ;

    private final int id;

    private RosTaxiOrderStatus(int id) {
        this.id = id;
    }
    /**
     * Returns the code given in the constant's declaration, for example 70 for the Canceled
     * constant.
     */
    public int getValue() { return id; }

    /**
     * Overloads the compiler-made valueOf(String), and takes the numeric code rather than the
     * constant name.
     */
    public static RosTaxiOrderStatus valueOf(int code) {

        RosTaxiOrderStatus value = null;

        switch (code) {
            case 0: {
                value = DKRosTaxiOrderStatusSearchingDriver;
                break;
            }
            case 1: {
                value = DKRosTaxiOrderStatusCreated;
                break;
            }
            case 10: {
                value = DKRosTaxiOrderStatusDriverDrivingToClient;
                break;
            }
            case 20: {
                value = DKRosTaxiOrderStatusDriverArrivedToClient;
                break;
            }
            case 30: {
                value = DKRosTaxiOrderStatusOperatorCallingClient;
                break;
            }
            case 40: {
                value = DKRosTaxiOrderStatusDriverCarriesClient;
                break;
            }

            case 50: {
                value = DKRosTaxiOrderStatusFinished;
                break;
            }
            // Both 60 and 70 give the Canceled constant, whose getValue is 70, so
            // valueOf(60).getValue() returns 70 rather than 60.
            case 60: {
                value = DKRosTaxiOrderStatusCanceled;
                break;
            }
            case 70: {
                value = DKRosTaxiOrderStatusCanceled;
                break;
            }
            case 80: {
                value = DKRosTaxiOrderStatusDriverNotFoundByTimeout;
                break;
            }
            default:
                value = DKRosTaxiOrderStatusUnknown;
        }

        return value;
    }
}

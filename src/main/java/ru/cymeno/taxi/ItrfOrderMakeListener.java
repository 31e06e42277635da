/*
 * Callbacks for makeOrder: failure with HTTP status, or new order's id and number.
 */
package ru.cymeno.taxi;

public interface ItrfOrderMakeListener {
    public void onFailure(int statusCode);
    public void onOrderMakeResponse(String id, String number);
}

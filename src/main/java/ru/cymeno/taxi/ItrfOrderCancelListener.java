/*
 * Callbacks for cancelOrder: failure with HTTP status, or cancel success.
 */
package ru.cymeno.taxi;

public interface ItrfOrderCancelListener {
    public void onFailure(int statusCode);
    public void onOrderCancelSuccess();
}

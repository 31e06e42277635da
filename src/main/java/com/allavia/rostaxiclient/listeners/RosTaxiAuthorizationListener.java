/*
 * Reports an accepted SMS request, a login with the user's JSON, or a failure status code.
 */
package com.allavia.rostaxiclient.listeners;

public interface RosTaxiAuthorizationListener {
    void onSmsResponseSuccess();

    void onLoginSuccess(String jsonUserData);

    void onFailure(int statusCode);
}

package com.allavia.rostaxiclient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

/**
 * Transport of RosTaxi: one shared loopj client. The server's base URL is the system property
 * rostaxi.url, read at each request.
 */
class RosTaxiClient {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    private static String url(String path) {
        return System.getProperty("rostaxi.url", "http://127.0.0.1:8081") + path;
    }

    static void get(String path, RequestParams params, TextHttpResponseHandler handler) {
        client.get(url(path), params, handler);
    }

    static void post(String path, RequestParams params, TextHttpResponseHandler handler) {
        client.post(url(path), params, handler);
    }
}

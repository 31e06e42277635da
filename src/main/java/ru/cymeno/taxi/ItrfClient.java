package ru.cymeno.taxi;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

/**
 * Transport for Itrf: one shared client; the base URL is the system property itrf.url.
 */
public class ItrfClient {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, TextHttpResponseHandler handler) {
        client.get(System.getProperty("itrf.url", "http://127.0.0.1:8082") + url, params, handler);
    }
}

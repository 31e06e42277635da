package com.allavia.rostaxiclient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * Transport of RosTaxi: one shared loopj client. The server's base URL is the system property
 * rostaxi.url, read at each request.
 */
class RosTaxiClient {
    /**
     * loopj hands all of a client's requests one HttpContext, where each request keeps its connection, so
     * requests that run together (the profile screen's profile and history) could read another's, released,
     * connection and fail; each request gets a context of its own over the shared one.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
                    responseHandler, context);
        }
    };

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

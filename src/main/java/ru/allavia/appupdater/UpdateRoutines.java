/*
 * Checks a remote service for a newer version of the app and shows UpdateDialogFragment when one
 * is offered. checkForUpdates starts a worker thread running getUpdate, which gathers app and
 * device details as query parameters and headers and calls get. get sends an HTTP GET to
 * UPDATER_URL plus a path and folds the HTTP status into a JSONObject whose response_code carries
 * the outcome. That object, or null after an exception, goes to a main-looper Handler, which
 * parses it, shows the dialog and reports to the shared instance's listener.
 */
package ru.allavia.appupdater;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides methods for checking application update
 * and showing message to user if update available.
 *
 * @see UpdateDialogFragment
 */
public class UpdateRoutines {

    /**
     * Thirty seconds in milliseconds (30 * 1000 = 30000). It is always the connect timeout, and it
     * is also the read timeout when getClient is called without an argument.
     */
    public static final int FS_DEFAULT_TIME_INTERVAL = 30 * 1000;

    /**
     * Created by the first getInstance call and returned by every later one, so all callers share
     * one listener.
     */
    private static UpdateRoutines sUpdateRoutines = null;

    /**
     * Called back on the main thread by the handler; every call site checks it for null.
     */
    private UpdateListener listener = null;
    /**
     * static method for UpdateRoutines getInstance.
     *
     * @return static UpdateRoutines object
     */
    public static UpdateRoutines getInstance() {
        if (sUpdateRoutines == null) {
            sUpdateRoutines = new UpdateRoutines();
        }
        return sUpdateRoutines;
    }

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Check application update.
     * If update available shows the update dialog; errors are reported to the listener.
     *
     * @param context - application context
     */
    public void checkForUpdates(final Context context, final FragmentManager fragmentManager) {

        // Bound to the main looper, so parsing, the dialog transaction and the listener calls run
        // on the UI thread, whichever thread called checkForUpdates.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // A null obj means get threw; getUpdate still sends its message from its
                    // finally block.
                    if (msg.obj != null) {
                        JSONObject response = (JSONObject) msg.obj;

                        Utils.Logi(response.toString());

                        // A reply without response_code counts as RESPONSE_ERROR. get returns such
                        // an empty object when the HTTP response has no body or when its body
                        // fails to parse.
                        String respCode = response.optString(Constants.RESPONSE_CODE, Constants.RESPONSE_ERROR);

                        JSONObject update = response.optJSONObject(Constants.UPDATE);

                        // There are three outcomes. Code OK, in any letter case, with an update
                        // object shows the dialog and reports finished. OK without update only
                        // reports finished. Any other code, such as url_not_found after a 404,
                        // goes to onUpdateError unchanged.
                        if (Constants.SUCCESS_CODE.equalsIgnoreCase(respCode) && update != null) {

                            // isNull is true for a missing key as well as for JSON null, so in
                            // either case the dialog later falls back to the package name.
                            String new_version_app_id = update.isNull(Constants.NEW_VERSION_APP_ID) ? null : update.optString(Constants.NEW_VERSION_APP_ID);

                            // Throws when alert is absent; the catch below then reports
                            // RESPONSE_ERROR, and no dialog is shown.
                            JSONObject alert = update.getJSONObject(Constants.ALERT);

                            // Each alert field becomes null when it is missing or JSON null, and
                            // the dialog then leaves that part out.
                            String title = alert.isNull(Constants.TITLE) ? null : alert.optString(Constants.TITLE);
                            String message = alert.isNull(Constants.MESSAGE) ? null : alert.optString(Constants.MESSAGE);
                            String update_button_title = alert.isNull(Constants.UPDATE_BUTTON_TITLE) ? null : alert.getString(Constants.UPDATE_BUTTON_TITLE);
                            String cancel_button_title = alert.isNull(Constants.CANCEL_BUTTON_TITLE) ? null : alert.getString(Constants.CANCEL_BUTTON_TITLE);

                            // showDialog does nothing without a fragment manager, yet
                            // onUpdateFinished is still reported.
                            showDialog(fragmentManager, title, message, update_button_title, cancel_button_title, new_version_app_id);

                            if (listener != null) {
                                listener.onUpdateFinished();
                            }
                        } else if (Constants.SUCCESS_CODE.equalsIgnoreCase(respCode) && update == null) {
                            if (listener != null) {
                                listener.onUpdateFinished();
                            }
                        } else {
                            if (listener != null) {
                                listener.onUpdateError(respCode);
                            }
                        }

                    } else {
                        if (listener != null) {
                            listener.onUpdateError(Constants.UNKNOWN_ERROR_CODE);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while parsing or showing the dialog ends here and is reported
                    // as RESPONSE_ERROR.
                    e.printStackTrace();
                    Utils.Loge(e);

                    if (listener != null) {
                        listener.onUpdateError(Constants.RESPONSE_ERROR);
                    }
                }
            }
        };

        // Each call runs the request on a new thread, since Android does not allow network access
        // on the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                getUpdate(context, handler);
            }
        });
        thread.start();
    }

    /**
     * Passes the strings as Intent extras. A null extra reads back as null from getStringExtra, so
     * the dialog's null checks still apply.
     */
    private void showDialog(FragmentManager fragmentManager, String title, String message, String update_button_title, String cancel_button_title, String new_version_app_id) {
        if (fragmentManager != null) {
            Intent intent = new Intent();

            intent.putExtra(Constants.TITLE, title);
            intent.putExtra(Constants.MESSAGE, message);
            intent.putExtra(Constants.UPDATE_BUTTON_TITLE, update_button_title);
            intent.putExtra(Constants.CANCEL_BUTTON_TITLE, cancel_button_title);
            intent.putExtra(Constants.NEW_VERSION_APP_ID, new_version_app_id);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Any dialog already under this tag is removed in the same transaction, so this
            // manager shows at most one update dialog.
            Fragment prev = fragmentManager.findFragmentByTag(UpdateDialogFragment.TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            DialogFragment newFragment = UpdateDialogFragment.newInstance(intent);
            ft.add(newFragment, UpdateDialogFragment.TAG);
            // Unlike commit, this does not throw when the reply arrives after the activity has
            // saved its state. The dialog may then be lost on restore.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Returns null for the text null in any letter case; any other input, null included, comes
     * back unchanged.
     */
    private String nullize(String string) {
        return Constants.NULL.equalsIgnoreCase(string) ? null : string;
    }

    /**
     * Runs on the worker thread and always sends exactly one message, from its finally block, so
     * the handler runs even when get throws.
     */
    private void getUpdate(final Context context, Handler handler) {

        // Query parameters appear in HashMap iteration order, not in the order they are put here.
        Map<String, String> params = new HashMap<String, String>();
        params.put(Constants.PLATFORM_CODE_PARAM, Constants.PLATFORM_CODE_VALUE);
        params.put(Constants.APP_ID_PARAM, context.getPackageName());
        params.put(Constants.APP_VERSION_PARAM, Utils.getVersionName(context));
        params.put(Constants.APP_BUILD_PARAM, String.valueOf(Utils.getVersionCode(context)));
        params.put(Constants.LANG_CODE_PARAM, Locale.getDefault().getLanguage());

        Map<String, String> headers = new HashMap<String, String>();
        headers.put(Constants.X_CLIENT_VERSION_HEADER, Constants.X_CLIENT_VERSION_VALUE);
        headers.put(Constants.X_CLIENT_BUILD_HEADER, Constants.X_CLIENT_BUILD_VALUE);
        headers.put(Constants.X_CLIENT_DEVICE_HEADER, Build.MODEL);
        headers.put(Constants.X_CLIENT_PLATFORM_HEADER, Constants.X_CLIENT_PLATFORM_VALUE);
        headers.put(Constants.X_ANDROID_VERSION_HEADER, Build.VERSION.RELEASE);

        JSONObject response = null;

        try {
            response = get(Constants.UPDATE_URL, headers, params);
        } catch (Exception e) {
            Utils.Loge(e);
            e.printStackTrace();
        } finally {
            Message msg = Message.obtain();
            msg.obj = response;
            handler.sendMessage(msg);
        }
    }

    /**
     * Builds the query by hand: the first pair gets a question mark, the rest an ampersand, and
     * values are URL-encoded as UTF-8. For example, params {app_id=a.b, lang_code=en} give
     * UPDATER_URL + /update?app_id=a.b&lang_code=en, with pairs in map order. Network errors from
     * execute pass to the caller; other outcomes end as a response_code in the returned object.
     */
    public static JSONObject get(String url, Map<String, String> headers, Map<String, String> params) throws IOException, JSONException {
        JSONObject jsonObj = new JSONObject();
        DefaultHttpClient client = getClient();
        String urlParams = Constants.UPDATER_URL + url;
        if (params != null) {
            int index = 0;
            for (String key : params.keySet()) {
                String value = params.get(key);
                urlParams += index == 0 ? "?" : "&";
                urlParams += key + "=" + (value != null ? URLEncoder.encode(value, "UTF-8") : value);
                index++;
            }
        }

        HttpGet getRequest = new HttpGet(urlParams);

        if (headers != null) {
            for (String key : headers.keySet()) {
                getRequest.setHeader(key, headers.get(key));
            }
        }

        HttpResponse response = client.execute(getRequest);

        int HTTPStatusCode = response.getStatusLine().getStatusCode();

        HttpEntity entity = response.getEntity();
        // With no entity, the empty object is returned, and the handler then reports
        // RESPONSE_ERROR.
        if (entity != null) {
            try {
                InputStream stream = entity.getContent();
                String reply = convertStreamToString(stream);
                // The body is read for every status but parsed only for 200 and 400, which keep
                // the server's own response_code. A 404 becomes url_not_found, and 500, 502, 503
                // and 504 become con_failed. Any other status, such as 501 or 302, becomes
                // unknown.
                switch (HTTPStatusCode) {
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_BAD_REQUEST:
                        // A body that is not JSON throws here, and the catch below leaves jsonObj
                        // empty.
                        jsonObj = new JSONObject(reply);
                        if (!jsonObj.has(Constants.RESPONSE_CODE)) {
                            jsonObj.put(Constants.RESPONSE_CODE, Constants.UNKNOWN_ERROR_CODE);
                        }
                        break;
                    case HttpStatus.SC_NOT_FOUND:
                        jsonObj.put(Constants.RESPONSE_CODE, Constants.URL_NOT_FOUND_ERROR);
                        break;
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    case HttpStatus.SC_BAD_GATEWAY:
                    case HttpStatus.SC_SERVICE_UNAVAILABLE:
                    case HttpStatus.SC_GATEWAY_TIMEOUT:
                        jsonObj.put(Constants.RESPONSE_CODE, Constants.CONNECTION_FAILED_ERROR);
                        break;
                    default:
                        jsonObj.put(Constants.RESPONSE_CODE, Constants.UNKNOWN_ERROR_CODE);
                        break;
                }
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each call builds its own client, so shutting down its connection manager here frees that
        // client's connections.
        client.getConnectionManager().shutdown();

        return jsonObj;
    }

    private static DefaultHttpClient getClient() {
        return getClient(FS_DEFAULT_TIME_INTERVAL);
    }

    /**
     * Registers plain sockets for http on port 80 and the platform SSL factory for https on port
     * 443, behind a thread-safe connection manager.
     */
    private static DefaultHttpClient getClient(int data_timeout) {
        HttpParams params = getHttpParams(data_timeout);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        registry.register(new Scheme("https", sslSocketFactory, 443));

        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);

        return new DefaultHttpClient(manager, params);
    }

    /**
     * The connect timeout stays at FS_DEFAULT_TIME_INTERVAL whatever is passed; only the socket
     * read timeout takes data_timeout.
     */
    public static HttpParams getHttpParams(int data_timeout) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, FS_DEFAULT_TIME_INTERVAL);
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, data_timeout);
        HttpProtocolParams.setUserAgent(params, Constants.TAG);
        return params;
    }

    /**
     * Returns null for a null stream. readLine drops line breaks, so lines are joined without
     * them: a body of {, a line break and } becomes {}. Bytes are decoded with the platform
     * default charset. A read error returns the text read so far, and the stream is closed in
     * every case.
     */
    public static String convertStreamToString(InputStream is) {
        if (is == null) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}

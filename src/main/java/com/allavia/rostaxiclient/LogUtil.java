package com.allavia.rostaxiclient;

import android.util.Log;

/**
 * Logging under this package's tag: debug lines only when DBG is set, errors always.
 */
public class LogUtil {
    public static void Log(String msg) {
        if (BuildConfig.DBG) {
            Log.d(BuildConfig.TAG, String.valueOf(msg));
        }
    }

    public static void Loge(String msg) {
        Log.e(BuildConfig.TAG, String.valueOf(msg));
    }

    public static void Loge(Throwable t) {
        Log.e(BuildConfig.TAG, String.valueOf(t), t);
    }
}

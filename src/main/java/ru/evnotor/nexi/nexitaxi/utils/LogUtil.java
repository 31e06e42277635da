package ru.evnotor.nexi.nexitaxi.utils;

import android.util.Log;

/**
 * Debug and error logging under one tag. Null messages are logged as "null".
 */
public abstract class LogUtil {

    private static final String TAG = "NexiTaxi";

    /**
     * Logs the name of the calling method.
     */
    public static void Log() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        Log(trace.length > 1 ? trace[1].getClassName() + "." + trace[1].getMethodName() : null);
    }

    public static void Log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void Loge(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void Loge(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}

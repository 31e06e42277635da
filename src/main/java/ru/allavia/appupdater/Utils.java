/*
 * Writes info and error logs under Constants.TAG and reads this app's own version from
 * PackageManager. When the package lookup fails, the version getters return null or 0 instead of
 * throwing.
 */
package ru.allavia.appupdater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Logging and the app's own version, for UpdateRoutines.
 */
public class Utils {

    public static void Logi(String message) {
        Log.i(Constants.TAG, String.valueOf(message));
    }

    public static void Loge(Exception e) {
        Log.e(Constants.TAG, String.valueOf(e), e);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : null;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    /**
     * Looks up this app's own package with flags 0. A NameNotFoundException is logged and turned
     * into null, and both version getters check for that null.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Loge(e);
            return null;
        }
    }
}

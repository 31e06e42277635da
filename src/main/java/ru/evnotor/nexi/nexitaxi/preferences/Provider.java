/*
 * Stores the user's profile id and the driver's last location in one private SharedPreferences
 * file. Each static method opens that file from the context it is given. Coordinates are saved as
 * decimal strings and parsed back into a Location when restored.
 */
package ru.evnotor.nexi.nexitaxi.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

public class Provider {

    private static final String PREFERENCES_NAME = "nexi_preferences";
    private static final String PREF_DRIVER_LAT = "driver_lat";
    private static final String PREF_DRIVER_LON = "driver_lon";
    private static final String PREF_PROFILE_ID = "profile_id";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void setProfileId(Context context, String profileId) {
        // commit() writes to disk synchronously before it returns.
        getPreferences(context).edit().putString(PREF_PROFILE_ID, profileId).commit();
    }

    public static String getProfileId(Context context) {
        // Returns null until setProfileId has stored a value.
        return getPreferences(context).getString(PREF_PROFILE_ID, null);
    }

    public static void saveDriverLocation(Context context, Location location) {
        // A null location leaves both stored coordinates as they were.
        if (location != null){
            // Latitude and longitude are committed in two separate edits.
            getPreferences(context).edit().putString(PREF_DRIVER_LAT, String.valueOf(location.getLatitude())).commit();
            getPreferences(context).edit().putString(PREF_DRIVER_LON, String.valueOf(location.getLongitude())).commit();
        }
    }

    public static Location restoreDriverLocation(Context context) {
        // A key that was never saved reads as "0", so it parses to 0.0.
        double driver_lat = Double.valueOf(getPreferences(context).getString(PREF_DRIVER_LAT, "0"));
        double driver_lon = Double.valueOf(getPreferences(context).getString(PREF_DRIVER_LON, "0"));
        Location driver_loc = null;
        // A value of exactly 0 on either axis counts as no saved location, so lat 55.75 with lon
        // 0.0 returns null.
        if (driver_lat != 0 && driver_lon != 0) {
            driver_loc = new Location("DriverLocation");
            driver_loc.setLatitude(driver_lat);
            driver_loc.setLongitude(driver_lon);
        }
        return driver_loc;
    }
}

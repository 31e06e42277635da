/*
 * Provides helpers to read a text asset into one string and to get the timestamp of the start of
 * the current hour.
 */
package ru.evnotor.nexi.nexitaxi.utils;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

public class IOUtil {

    /**
     * Lines are rejoined with '\n', so line endings become '\n' and no trailing newline is kept.
     * An asset that cannot be opened returns "". An empty asset returns null, because the first
     * readLine gives null. An exception partway through returns the lines read so far.
     */
    public static String readAsset(AssetManager mgr, String path) {
        String contents = "";
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = mgr.open(path);
            reader = new BufferedReader(new InputStreamReader(is));
            contents = reader.readLine();
            String line = null;
            while ((line = reader.readLine()) != null) {
                contents += '\n' + line;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    //omit
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    //omit
                }
            }
        }
        return contents;
    }

    /**
     * Truncates the current time, in the default time zone, to the whole hour. For example,
     * 14:37:12.500 gives the millis for 14:00:00.000 of the same day.
     */
    public static long getHourInMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}

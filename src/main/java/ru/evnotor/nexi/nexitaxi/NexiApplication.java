/*
 * Keeps process-wide singletons in static fields, all set in onCreate before any activity runs. It
 * also counts started activities to tell whether any screen is visible. The getters hand out the
 * shared profile, database, RosTaxi client and an analytics tracker that is created on first use.
 */
package ru.evnotor.nexi.nexitaxi;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.allavia.rostaxiclient.RosTaxi;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import ru.evnotor.nexi.nexitaxi.database.dbOpenHelper;
import ru.evnotor.nexi.nexitaxi.model.ActiveProfile;

/**
 * Holds the process-wide profile, database, taxi client and analytics tracker, and counts the
 * started activities so receivers can tell whether the app is in front.
 */
public class NexiApplication extends Application {

    private static NexiApplication instance;
    private static ActiveProfile activeProfile;
    private static dbOpenHelper dbHelper;
    private static RosTaxi rosTaxi;
    private static Tracker tracker;
    private static int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        activeProfile = new ActiveProfile();
        dbHelper = new dbOpenHelper(this);
        rosTaxi = new RosTaxi();
        // The API key is set once here, before any activity can get the client.
        rosTaxi.setApiKey(getString(R.string.rostaxi_api_key));
        tracker = null;
        startedActivities = 0;
        // Only start and stop are counted. When one activity opens another, the new one starts
        // before the old one stops, so the counter briefly reaches two and never drops to zero
        // during the switch.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    public static ActiveProfile getActiveProfile() {
        return activeProfile;
    }

    /**
     * The helper keeps one open database; SQLiteDatabase itself is safe to share across threads.
     */
    public static SQLiteDatabase getDB() {
        return dbHelper.open();
    }

    public static RosTaxi getRosTaxi() {
        return rosTaxi;
    }

    /**
     * synchronized so that concurrent first calls build only one tracker; later calls return the
     * cached one.
     */
    public static synchronized Tracker getDefaultTracker() {
        if (tracker == null)
            tracker = GoogleAnalytics.getInstance(instance).newTracker(instance.getString(R.string.ga_tracking_id));
        return tracker;
    }

    /**
     * True while at least one activity is between onStart and onStop.
     */
    public static boolean isAppVisible() {
        return startedActivities > 0;
    }
}

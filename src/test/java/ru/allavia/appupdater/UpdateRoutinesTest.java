/*
 * Runs UpdateRoutines' update check under Robolectric for the test activity and for
 * ContextWrappers that report another package name. setUp starts StandIns and installs a listener
 * on the UpdateRoutines singleton. The listener appends "finished" or the error code to results,
 * so each test reads the outcome as one string. check starts the check and blocks until that list
 * has an entry. The tests then inspect the latest AlertDialog, the fragment tagged
 * UpdateDialogFragment.TAG, or the next activity that the update button starts.
 */
package ru.allavia.appupdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateRoutinesTest {
    /**
     * Package whose store page the update button is expected to open, even when the checked
     * context reports another package; upToDateBuildShowsNothing also edits this package's
     * installed PackageInfo.
     */
    private static final String APP = "ru.evnotor.nexi.nexitaxi";
    /**
     * Filled only by the listener set in setUp; JUnit builds a fresh test instance per test, so it
     * starts empty and check waits for its first entry.
     */
    private final List<String> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        StandIns.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener lives on a process-wide singleton, so it is set again before every test to
        // point at this instance's results list.
        UpdateRoutines.getInstance().setUpdateListener(new UpdateListener() {
            public void onUpdateFinished() {
                results.add("finished");
            }

            public void onUpdateError(String code) {
                results.add(code);
            }
        });
    }

    /** The test activity under another package name. */
    private ContextWrapper named(String packageName) {
        // Only getPackageName is overridden; every other call reaches the activity, so the check
        // still uses the activity's package manager and resources.
        return new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    private void check(android.content.Context context) {
        UpdateRoutines.getInstance().checkForUpdates(context, activity.getFragmentManager());
        // The check has to end in onUpdateFinished or onUpdateError; if neither is called, this
        // wait does not succeed.
        StandIns.waitFor(() -> !results.isEmpty());
    }

    @Test
    public void olderBuildGetsTheDialogAndItsUpdateButtonOpensTheLink() {
        check(activity);
        assertEquals("[finished]", results.toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Доступно обновление", shadowOf(dialog).getTitle().toString());
        assertEquals("Вышла новая версия приложения 1.1. Обновите его, чтобы пользоваться новыми возможностями.",
                shadowOf(dialog).getMessage().toString());
        assertEquals("Позже", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Обновить", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, and idling it records the started
        // activity before getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // Play services are not SUCCESS under Robolectric, so the web link is picked.
        assertEquals("https://play.google.com/store/apps/details?id=" + APP,
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateNamingNoNewAppLinksToThisApp() {
        // This package name still ends in "finished" with a dialog, and its button opens APP's
        // page rather than the checked package's.
        check(named("org.example.noid"));
        assertEquals("[finished]", results.toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=" + APP,
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void upToDateBuildShowsNothing() {
        // Raising the installed version to 1.1 with code 2 matches the version the dialog offers,
        // so the check finishes without adding the dialog fragment.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(APP);
        info.versionName = "1.1";
        info.versionCode = 2;
        check(activity);
        assertEquals("[finished]", results.toString());
        assertNull(activity.getFragmentManager().findFragmentByTag(UpdateDialogFragment.TAG));
    }

    @Test
    public void unknownAppReachesTheErrorPathWithoutADialog() {
        // An unknown package ends in onUpdateError with Constants.URL_NOT_FOUND_ERROR, and no
        // dialog fragment is added.
        check(named("org.example.unknown"));
        assertEquals("[" + Constants.URL_NOT_FOUND_ERROR + "]", results.toString());
        assertNull(activity.getFragmentManager().findFragmentByTag(UpdateDialogFragment.TAG));
    }
}

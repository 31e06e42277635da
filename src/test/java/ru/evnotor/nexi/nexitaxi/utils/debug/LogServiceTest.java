package ru.evnotor.nexi.nexitaxi.utils.debug;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {

    /** Started by its intent on a host without logcat, the service makes its log folder and ends without copying. */
    @Test
    public void startedByItsIntentWithoutLogcatEndsCleanly() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LogService.class);
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        Robolectric.buildIntentService(LogService.class, intent).create().handleIntent();
        assertTrue(new File(app.getFilesDir(), "MultifonTemp").isDirectory());
    }
}

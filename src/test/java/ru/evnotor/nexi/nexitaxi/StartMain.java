/*
 * Shows the main screen's state for a person to look at, without asserting anything: after
 * StandIns starts, MainActivity is built, its WebView is passed to MapPage.init, and the main
 * looper runs in short slices until the tariff carousel is visible. A map address and the end of
 * the splash are then fed in, and the view tree is printed and drawn to a file.
 */
package ru.evnotor.nexi.nexitaxi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ru.evnotor.nexi.nexitaxi.activities.MainActivity;
import stubs.StandIns;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the stand-ins, launches MainActivity in Robolectric, plays the browser engine's and
 * the media player's parts, lets the main screen load, prints its visible texts (and the update dialog's, when the update
 * service offers one) and writes target/start.png.
 * Run by the README command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

    @Test
    public void start() throws Exception {
        StandIns.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.webView);
        MapPage.init(web);
        // Each poll runs the main looper for 50 ms, so posted and delayed tasks progress while
        // waiting.
        StandIns.waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return main.findViewById(R.id.tariffsRecyclerView).getVisibility() == View.VISIBLE;
        });
        MapPage.send(web, MapPage.address(55.752377, 37.619588));
        MapPage.endSplash(main.findViewById(R.id.videoView));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        View root = main.getWindow().getDecorView();
        print(root);
        // Sized from the laid-out decor view; createBitmap throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // target/ is relative to the working directory and must exist, or opening the stream
        // fails.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        // Only a dialog still showing is printed.
        android.app.Dialog update = ShadowDialog.getLatestDialog();
        if (update != null && update.isShowing()) {
            System.out.println("Update dialog over it:");
            print(update.getWindow().getDecorView());
        }
    }

    private static void print(View v) {
        // isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            System.out.println("| " + ((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}

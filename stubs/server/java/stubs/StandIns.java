/*
 * Test and start support, not a stand-in itself: starts the four stand-in servers of this folder once per JVM
 * on free ports of this machine and points the app's settings (system properties) at them; withReply points one
 * setting for a while at a server that answers every request with one given body.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public final class StandIns {

    private static TaxiStub taxi;
    private static ItrfStub itrf;
    private static UpdaterStub updater;
    private static GeocoderStub geocoder;

    private StandIns() {
    }

    public static synchronized void start() {
        // The stand-in's day (8 to 21) and night (21 to 8) tariffs both run in hours 8 and 21, where the app takes
        // both ends: the tests and the start run in a zone of their own where it is now noon, set on each call as
        // Robolectric puts the zone back after each test.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - OffsetDateTime.now(ZoneOffset.UTC).getHour())));
        if (taxi != null) {
            return;
        }
        try {
            taxi = TaxiStub.start(0);
            itrf = ItrfStub.start(0);
            updater = UpdaterStub.start(0);
            geocoder = GeocoderStub.start(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("rostaxi.url", taxi.url());
        System.setProperty("itrf.url", itrf.url());
        System.setProperty("updater.url", updater.url());
        System.setProperty("geocoder.url", geocoder.url());
    }

    public static TaxiStub taxi() {
        return taxi;
    }

    public static ItrfStub itrf() {
        return itrf;
    }

    public static UpdaterStub updater() {
        return updater;
    }

    public static GeocoderStub geocoder() {
        return geocoder;
    }

    /**
     * Runs run with the setting property pointed at a server of this machine that answers every request with 200
     * and body, then points the setting back where it was.
     */
    public static void withReply(String property, String body, Runnable run) {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        String url = System.getProperty(property);
        System.setProperty(property, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            run.run();
        } finally {
            System.setProperty(property, url);
            server.stop(0);
        }
    }

    /** Runs the main looper until cond holds, for 20 s at most. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}

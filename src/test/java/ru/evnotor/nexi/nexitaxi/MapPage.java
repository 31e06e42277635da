package ru.evnotor.nexi.nexitaxi;

import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import ru.evnotor.nexi.nexitaxi.utils.WebAppInterface;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the browser engine's part for assets/map.html under Robolectric, which runs no JavaScript:
 * the page's bridge call and the scheme URLs it sends, built the way the page builds them.
 */
public final class MapPage {
    private MapPage() {
    }

    /** The page has started: Nexi.onMapInitialized(true), then mapinitscheme://. */
    public static void init(WebView webView) {
        bridge(webView, true);
        send(webView, "mapinitscheme://init");
    }

    /** Nexi.onMapInitialized(ok), as the page calls it once it can (or cannot) start. */
    public static void bridge(WebView webView, boolean ok) {
        ((WebAppInterface) shadowOf(webView).getJavascriptInterface("Nexi")).onMapInitialized(ok);
    }

    /** Hands a URL the page navigates to to the app's WebViewClient. */
    public static boolean send(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The addressscheme URL the page sends for a point: the geocoder stand-in's nearest address. */
    public static String address(double lat, double lon) throws IOException {
        String url = String.format(Locale.ROOT, "%s/1.x/?geocode=%f,%f&format=json",
                System.getProperty("geocoder.url", "http://127.0.0.1:8084"), lon, lat);
        JsonObject g;
        try (InputStreamReader in = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
            g = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("response").getAsJsonObject("GeoObjectCollection")
                    .getAsJsonArray("featureMember").get(0).getAsJsonObject().getAsJsonObject("GeoObject");
        }
        String[] pos = g.getAsJsonObject("Point").get("pos").getAsString().split(" ");
        JsonObject c = new JsonObject();
        g.getAsJsonObject("metaDataProperty").getAsJsonObject("GeocoderMetaData").getAsJsonObject("Address")
                .getAsJsonArray("Components").forEach(k -> c.add(k.getAsJsonObject().get("kind").getAsString(), k.getAsJsonObject().get("name")));
        return "addressscheme://address?name=" + enc(g.get("name").getAsString()) + "&lat=" + pos[1] + "&long=" + pos[0]
                + "&loc=" + enc(c.get("locality").getAsString()) + "&thor=" + enc(c.get("street").getAsString())
                + "&prem=" + enc(c.has("house") ? c.get("house").getAsString() : "") + "&end=";
    }

    /** The routescheme URL the page's buildRoute sends: straight line × 1.3 in whole km, 2 min a km. */
    public static String route(double lat1, double lon1, double lat2, double lon2) {
        double s1 = Math.sin(Math.toRadians(lat2 - lat1) / 2), s2 = Math.sin(Math.toRadians(lon2 - lon1) / 2);
        double m = 2 * 6371000 * Math.asin(Math.sqrt(s1 * s1 + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * s2 * s2));
        double km = m * 1.3 / 1000;
        return "routescheme://route?distance=" + (int) Math.ceil(km) + "&time=" + (int) Math.ceil(km * 2);
    }

    /** The media player's part: the splash video reaches its end. */
    public static void endSplash(VideoView videoView) {
        MediaPlayer.OnCompletionListener l = shadowOf(videoView).getOnCompletionListener();
        l.onCompletion(null);
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

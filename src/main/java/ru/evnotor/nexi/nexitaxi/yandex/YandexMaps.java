/*
 * Sends geocoding requests through one shared asynchronous HTTP client and turns the JSON answers
 * into Place objects. The three public methods differ only in the geocode text and in whether the
 * listener gets the whole list or only its first entry. Each passes a point as the ll parameter so
 * results are ranked near it. Each response ends in one listener call: a list, one place, or a
 * failure code.
 */
package ru.evnotor.nexi.nexitaxi.yandex;

import android.location.Location;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;
import ru.evnotor.nexi.nexitaxi.model.Place;

/**
 * Client of the Yandex HTTP geocoder (GET {geocoder.url}/1.x/?geocode=...&format=json).
 */
public class YandexMaps {
    private static final AsyncHttpClient sClient = new AsyncHttpClient();

    /** Forward geocoding: the best match for the text near the given point. */
    public void getAddressBy(String text, Location near, YandexMapsListener listener) {
        // Trimming removes surrounding blanks before the text is sent.
        geocode(text.trim(), near, true, listener);
    }

    /** Forward geocoding: every match for the text near the given point. */
    public void getAddressesBy(String text, Location near, YandexMapsListener listener) {
        geocode(text.trim(), near, false, listener);
    }

    /** Reverse geocoding: the addresses nearest to the point, nearest first. */
    public void getAddressesBy(Location location, YandexMapsListener listener) {
        // The point itself becomes the geocode text, so the service answers with addresses around
        // it; ll gets the same point.
        geocode(lonLat(location), location, false, listener);
    }

    private static String lonLat(Location location) {
        // Longitude comes first, and Locale.ENGLISH forces a dot as the decimal separator: 37.6187
        // and 55.7601 become "37.618700,55.760100".
        return String.format(Locale.ENGLISH, "%f,%f", location.getLongitude(), location.getLatitude());
    }

    private void geocode(String geocode, Location near, final boolean first, final YandexMapsListener listener) {
        RequestParams params = new RequestParams();
        params.put("geocode", geocode);
        params.put("format", "json");
        params.put("lang", "ru_RU");
        params.put("ll", lonLat(near));
        // The base URL comes from the geocoder.url system property, with the local default used
        // when it is unset.
        String url = System.getProperty("geocoder.url", "http://127.0.0.1:8084") + "/1.x/";
        sClient.get(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String body) {
                ArrayList<Place> places;
                try {
                    places = parse(body);
                } catch (JSONException e) {
                    // A body that cannot be parsed is reported with the response's own status
                    // code, for example 200, rather than a separate code.
                    listener.onFailure(statusCode);
                    return;
                }
                if (!first) {
                    listener.onSuccessResponse(places);
                } else if (places.isEmpty()) {
                    // An empty result for a single-match request is reported as 404.
                    listener.onFailure(404);
                } else {
                    listener.onSuccessResponse(places.get(0));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body, Throwable t) {
                listener.onFailure(statusCode);
            }
        });
    }

    /** response.GeoObjectCollection.featureMember[].GeoObject → Place. */
    private static ArrayList<Place> parse(String body) throws JSONException {
        ArrayList<Place> places = new ArrayList<>();
        JSONArray members = new JSONObject(body).getJSONObject("response")
                .getJSONObject("GeoObjectCollection").getJSONArray("featureMember");
        for (int i = 0; i < members.length(); i++) {
            // Any missing key throws JSONException, which fails the whole response instead of
            // skipping one member.
            JSONObject geo = members.getJSONObject(i).getJSONObject("GeoObject");
            // pos is "longitude latitude" split on a space, which is why pos[1] is passed ahead of
            // pos[0].
            String[] pos = geo.getJSONObject("Point").getString("pos").split(" ");
            JSONObject meta = geo.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData");
            Place place = new Place(meta.getString("text"), Double.parseDouble(pos[1]), Double.parseDouble(pos[0]));
            JSONArray components = meta.getJSONObject("Address").getJSONArray("Components");
            for (int j = 0; j < components.length(); j++) {
                JSONObject component = components.getJSONObject(j);
                String name = component.getString("name");
                // Only locality, street and house are copied; other kinds are ignored, and a
                // repeated kind overwrites the earlier value.
                switch (component.getString("kind")) {
                    case "locality":
                        place.setCity(name);
                        break;
                    case "street":
                        place.setStreet(name);
                        break;
                    case "house":
                        place.setHouse(name);
                        break;
                }
            }
            places.add(place);
        }
        return places;
    }
}

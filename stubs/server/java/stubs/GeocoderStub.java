/*
 * Stand-in for the Yandex HTTP geocoder (GET /1.x/?geocode=<text|lon,lat>&format=json, answered in its JSON:
 * response.GeoObjectCollection.featureMember[].GeoObject). It searches the Moscow addresses of /stubs/addresses.json:
 * a text finds the addresses containing each of its words (case-insensitive), a "lon,lat" point the nearest ones.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeocoderStub extends StubServer {
    private static final Pattern POINT = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
    /**
     * The number of results is fixed at ten here, and a results parameter in the request is
     * ignored, whereas the Yandex geocoder returns as many results as that parameter asks for.
     */
    private static final int RESULTS = 10;

    static class Address {
        String city;
        String street;
        String house;
        double lat;
        double lon;

        String text() {
            return "Россия, " + city + ", " + street + (house.isEmpty() ? "" : ", " + house);
        }

        double distance(double lat2, double lon2) {
            double dx = (lon - lon2) * Math.cos(Math.toRadians(lat)), dy = lat - lat2;
            return dx * dx + dy * dy;
        }
    }

    private final List<Address> addresses;

    private GeocoderStub(HttpServer server, List<Address> addresses) {
        super(server);
        this.addresses = addresses;
    }

    public static GeocoderStub start(int port) throws IOException {
        List<Address> addresses;
        try (Reader in = new InputStreamReader(GeocoderStub.class.getResourceAsStream("/stubs/addresses.json"), StandardCharsets.UTF_8)) {
            addresses = new Gson().fromJson(in, new TypeToken<List<Address>>() {}.getType());
        }
        GeocoderStub stub = new GeocoderStub(bind(port), addresses);
        stub.server.createContext("/1.x", stub::geocode);
        stub.server.start();
        return stub;
    }

    private void geocode(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        Map<String, String> params = params(ex);
        // Only geocode is read here: apikey, lang, kind and the other Yandex parameters are
        // ignored, so no key is checked, while the Yandex geocoder refuses a request without a
        // valid apikey.
        String geocode = params.get("geocode");
        if (geocode == null || geocode.trim().isEmpty()) {
            reply(ex, 400, "{\"statusCode\":400,\"error\":\"Bad Request\",\"message\":\"Parameter geocode is required\"}");
            return;
        }
        List<Address> found = new ArrayList<>();
        Matcher point = POINT.matcher(geocode);
        if (point.matches()) {
            double lon = Double.parseDouble(point.group(1)), lat = Double.parseDouble(point.group(2));
            found.addAll(addresses);
            found.sort(Comparator.comparingDouble(a -> a.distance(lat, lon)));
        } else {
            String[] words = geocode.toLowerCase(Locale.ROOT).split("[\\s,]+");
            for (Address a : addresses) {
                String text = a.text().toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words) {
                    all &= text.contains(w);
                }
                if (all) {
                    found.add(a);
                }
            }
        }
        found = found.subList(0, Math.min(RESULTS, found.size()));
        JsonArray members = new JsonArray();
        for (Address a : found) {
            members.add(member(a));
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("request", geocode);
        // Here found is the number of results returned after the cap of ten, while the Yandex
        // geocoder reports the total number of matches in this field.
        meta.addProperty("found", String.valueOf(found.size()));
        meta.addProperty("results", String.valueOf(RESULTS));
        JsonObject collection = new JsonObject();
        collection.add("metaDataProperty", wrap("GeocoderResponseMetaData", meta));
        collection.add("featureMember", members);
        reply(ex, 200, wrap("response", wrap("GeoObjectCollection", collection)).toString());
    }

    private static JsonObject member(Address a) {
        JsonArray components = new JsonArray();
        component(components, "country", "Россия");
        component(components, "locality", a.city);
        component(components, "street", a.street);
        if (!a.house.isEmpty()) {
            component(components, "house", a.house);
        }
        JsonObject address = new JsonObject();
        address.addProperty("country_code", "RU");
        address.addProperty("formatted", a.text());
        address.add("Components", components);
        JsonObject meta = new JsonObject();
        meta.addProperty("kind", a.house.isEmpty() ? "street" : "house");
        meta.addProperty("text", a.text());
        meta.add("Address", address);
        JsonObject geo = new JsonObject();
        geo.add("metaDataProperty", wrap("GeocoderMetaData", meta));
        geo.addProperty("name", a.street + (a.house.isEmpty() ? "" : ", " + a.house));
        geo.addProperty("description", a.city + ", Россия");
        JsonObject pos = new JsonObject();
        pos.addProperty("pos", String.format(Locale.ROOT, "%.6f %.6f", a.lon, a.lat));
        geo.add("Point", pos);
        return wrap("GeoObject", geo);
    }

    private static void component(JsonArray components, String kind, String name) {
        JsonObject c = new JsonObject();
        c.addProperty("kind", kind);
        c.addProperty("name", name);
        components.add(c);
    }

    private static JsonObject wrap(String key, JsonObject value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8084).url());
    }
}

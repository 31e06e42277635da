/*
 * Stand-in for the taxi company's HTTP API that com.allavia.rostaxiclient.RosTaxi calls, on the paths as RosTaxi
 * spells them: /passager/add (GET registers a phone, POST updates name and email), /passager/get, /tariff/list,
 * /request/setcar, /request/status, /request/cancel, /request/feeadback, /driver/get, /gps/get, /profile/history.
 * Tariffs and drivers come from /stubs/taxi.json; passengers and orders live in memory. A request without apikey
 * gets 403. GET /dispatch?id=<order>&status=<int>&driver=<id>&sum=<n> plays the dispatch desk (the app never calls it).
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TaxiStub extends StubServer {
    private final Gson gson = new Gson();
    private final Map<String, JsonObject> drivers = new HashMap<>();
    private final Map<String, Map<String, String>> passengers = new LinkedHashMap<>();
    /** Orders: the request's parameters, with id now the order's, plus passenger, number, status, driver, sum, created. */
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> feedback = new HashMap<>();
    private final String dataTariffs;
    private String tariffs;
    private int lastOrder;

    private TaxiStub(HttpServer server) {
        super(server);
        JsonObject data = JsonParser.parseReader(new InputStreamReader(
                TaxiStub.class.getResourceAsStream("/stubs/taxi.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement d : data.getAsJsonArray("drivers")) {
            drivers.put(d.getAsJsonObject().get("id").getAsString(), d.getAsJsonObject());
        }
        dataTariffs = data.get("tariffs").toString();
        tariffs = dataTariffs;
    }

    public static TaxiStub start(int port) throws IOException {
        TaxiStub stub = new TaxiStub(bind(port));
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    /** A copy of the stored order (see orders), or null. */
    public synchronized Map<String, String> order(String id) {
        Map<String, String> o = orders.get(id);
        return o == null ? null : new HashMap<>(o);
    }

    /** The parameters of the last feedback sent for the order (description, status), or null. */
    public synchronized Map<String, String> feedback(String orderId) {
        return feedback.get(orderId);
    }

    /** Replaces the body that /tariff/list serves; null restores the data file's tariffs. */
    public synchronized void tariffs(String body) {
        tariffs = body == null ? dataTariffs : body;
    }

    /** Sets an order's status, driver and sum, as the dispatch desk does. False for an unknown order. */
    public synchronized boolean dispatch(String orderId, int status, String driverId, int sum) {
        Map<String, String> o = orders.get(orderId);
        if (o == null) {
            return false;
        }
        o.put("status", String.valueOf(status));
        o.put("driver", driverId);
        o.put("sum", String.valueOf(sum));
        return true;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        if (path.equals("/dispatch")) {
            boolean ok = p.get("status") != null && dispatch(p.get("id"), Integer.parseInt(p.get("status")),
                    p.get("driver"), Integer.parseInt(p.getOrDefault("sum", "0")));
            reply(ex, ok ? 200 : 404, ok ? gson.toJson(orders.get(p.get("id"))) : "{\"error\":\"no such order\"}");
            return;
        }
        if (p.get("apikey") == null || p.get("apikey").isEmpty()) {
            reply(ex, 403, "{\"error\":\"apikey required\"}");
            return;
        }
        String id = p.get("id");
        Map<String, String> order = orders.get(id);
        JsonObject driver = drivers.get(id);
        switch (path) {
            case "/passager/add":
                if (ex.getRequestMethod().equals("POST")) {
                    Map<String, String> passenger = passengers.get(id);
                    if (passenger == null) {
                        break;
                    }
                    passenger.put("name", p.get("name"));
                    passenger.put("email", p.get("email"));
                    reply(ex, 200, gson.toJson(passenger));
                    return;
                }
                if (p.get("phone") == null || p.get("phone").isEmpty()) {
                    reply(ex, 400, "{\"error\":\"phone required\"}");
                    return;
                }
                Map<String, String> passenger = find(p.get("phone"));
                if (passenger == null) {
                    passenger = new LinkedHashMap<>();
                    passenger.put("id", String.valueOf(5000 + passengers.size() + 1));
                    passenger.put("phone", p.get("phone"));
                    passengers.put(passenger.get("id"), passenger);
                }
                reply(ex, 200, "{\"id\":\"" + passenger.get("id") + "\"}");
                return;
            case "/passager/get":
                Map<String, String> found = passengers.containsKey(id) ? passengers.get(id) : find(id);
                if (found == null) {
                    break;
                }
                reply(ex, 200, gson.toJson(found));
                return;
            case "/tariff/list":
                reply(ex, 200, tariffs);
                return;
            case "/request/setcar":
                setCar(ex, p);
                return;
            case "/request/status":
                if (order == null) {
                    break;
                }
                JsonObject status = new JsonObject();
                status.addProperty("status", Integer.parseInt(order.get("status")));
                status.addProperty("comment", order.get("from.comment"));
                status.addProperty("sum", Integer.parseInt(order.get("sum")));
                status.addProperty("driver", order.get("driver"));
                reply(ex, 200, status.toString());
                return;
            case "/request/cancel":
                if (order == null) {
                    break;
                }
                order.put("status", "70");
                reply(ex, 200, "{\"id\":\"" + id + "\",\"status\":70}");
                return;
            case "/request/feeadback":
                if (order == null) {
                    break;
                }
                p.remove("apikey");
                feedback.put(id, p);
                reply(ex, 200, "{\"id\":\"" + id + "\"}");
                return;
            case "/driver/get":
                if (driver == null) {
                    break;
                }
                reply(ex, 200, driver.toString());
                return;
            case "/gps/get":
                if (driver == null) {
                    break;
                }
                reply(ex, 200, "{\"L\":" + driver.get("lat") + ",\"O\":" + driver.get("lon") + "}");
                return;
            case "/profile/history":
                if (!passengers.containsKey(id)) {
                    break;
                }
                JsonArray history = new JsonArray();
                for (Map<String, String> o : orders.values()) {
                    if (id.equals(o.get("passenger"))) {
                        history.add(historyEntry(o));
                    }
                }
                reply(ex, 200, history.toString());
                return;
            default:
        }
        reply(ex, 404, "{\"error\":\"not found\"}");
    }

    private void setCar(HttpExchange ex, Map<String, String> p) throws IOException {
        String problem = null;
        if (!passengers.containsKey(p.get("id"))) {
            problem = "unknown passenger";
        } else if (!knownTariff(p.get("tariff"))) {
            problem = "unknown tariff";
        } else if (p.get("AddressFromStreet") == null && p.get("address_from") == null) {
            problem = "pickup address required";
        }
        if (problem != null) {
            reply(ex, 200, "{\"error\":\"" + problem + "\"}");
            return;
        }
        int number = ++lastOrder;
        String id = String.valueOf(90000 + number);
        p.remove("apikey");
        p.put("passenger", p.get("id"));
        p.put("id", id);
        p.put("number", String.valueOf(number));
        p.put("status", "0");
        p.put("sum", "0");
        p.put("created", String.valueOf(System.currentTimeMillis()));
        orders.put(id, p);
        reply(ex, 200, "[{\"id\":\"" + id + "\",\"number\":" + number + "}]");
    }

    private boolean knownTariff(String key) {
        try {
            return key != null && JsonParser.parseString(tariffs).getAsJsonObject().has(key);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** One order in the shape of RosTaxiOrder. */
    private JsonObject historyEntry(Map<String, String> o) {
        JsonObject e = new JsonObject();
        e.addProperty("id", o.get("id"));
        e.addProperty("cost", Integer.parseInt(o.get("sum")));
        long deadline = Long.parseLong(o.get("created"));
        if (o.get("date") != null && o.get("time") != null) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            f.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
            try {
                deadline = f.parse(o.get("date") + " " + o.get("time")).getTime();
            } catch (ParseException ignored) {
                // an unreadable date keeps the time the order was made
            }
        }
        e.addProperty("deadline", deadline);
        e.addProperty("category", Integer.parseInt(o.getOrDefault("category", "1")));
        e.addProperty("payment", Integer.parseInt(o.getOrDefault("payment", "0")));
        e.addProperty("tariff", o.get("tariff"));
        e.addProperty("driver", o.get("driver"));
        e.addProperty("comment", o.get("description"));
        e.addProperty("sv_child_chair", Integer.parseInt(o.getOrDefault("sv_child_chair", "0")));
        e.addProperty("sv_animal_transport", false);
        e.addProperty("sv_check", false);
        e.addProperty("sv_universal", Boolean.parseBoolean(o.get("sv_universal")));
        e.add("from", place(o.get("address_from"), o.get("AddressFromCity"), o.get("AddressFromStreet"),
                o.get("AddressFromHouse"), o.get("from.comment")));
        if (o.get("AddressToStreet") != null || o.get("address_to") != null) {
            e.add("to", place(o.get("address_to"), o.get("AddressToCity"), o.get("AddressToStreet"),
                    o.get("AddressToHouse"), null));
        }
        return e;
    }

    private static JsonObject place(String address, String city, String street, String house, String comment) {
        if (address == null) {
            List<String> parts = new ArrayList<>();
            for (String s : new String[]{city, street, house}) {
                if (s != null && !s.isEmpty()) {
                    parts.add(s);
                }
            }
            address = String.join(", ", parts);
        }
        JsonObject place = new JsonObject();
        place.addProperty("address", address);
        place.addProperty("lat", 0);
        place.addProperty("lon", 0);
        place.addProperty("comment", comment);
        return place;
    }

    private Map<String, String> find(String phone) {
        for (Map<String, String> passenger : passengers.values()) {
            if (passenger.get("phone").equals(phone)) {
                return passenger;
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8081).url());
    }
}

/*
 * Stand-in for the order service that ru.cymeno.taxi.Itrf calls (GET /neworder, GET /set).
 * /neworder stores an order made of its query parameters and answers {"id","number"};
 * /set?order=<id>&status=<s>&comment=<c> changes that order's status and comment (404 for an unknown order).
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ItrfStub extends StubServer {
    private final Map<String, Map<String, String>> orders = new HashMap<>();
    private int lastNumber;

    private ItrfStub(HttpServer server) {
        super(server);
    }

    public static ItrfStub start(int port) throws IOException {
        ItrfStub stub = new ItrfStub(bind(port));
        stub.server.createContext("/neworder", stub::newOrder);
        stub.server.createContext("/set", stub::set);
        stub.server.start();
        return stub;
    }

    /** A copy of the order's fields (its parameters, id, number, status, comment), or null if unknown. */
    public synchronized Map<String, String> order(String id) {
        Map<String, String> order = orders.get(id);
        return order == null ? null : new HashMap<>(order);
    }

    private synchronized void newOrder(HttpExchange ex) throws IOException {
        Map<String, String> order = params(ex);
        if (order.get("phone") == null) {
            reply(ex, 400, "{\"error\":\"phone required\"}");
            return;
        }
        int number = ++lastNumber;
        String id = "itrf-" + number;
        order.put("id", id);
        order.put("number", String.valueOf(number));
        orders.put(id, order);
        Map<String, String> body = new LinkedHashMap<>();
        body.put("id", id);
        body.put("number", String.valueOf(number));
        reply(ex, 200, new Gson().toJson(body));
    }

    private synchronized void set(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        Map<String, String> order = orders.get(params.get("order"));
        if (order == null) {
            reply(ex, 404, "{\"error\":\"no such order\"}");
            return;
        }
        if (params.get("status") == null) {
            reply(ex, 400, "{\"error\":\"status required\"}");
            return;
        }
        order.put("status", params.get("status"));
        order.put("comment", params.get("comment"));
        reply(ex, 200, "{\"result\":\"ok\"}");
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8082).url());
    }
}

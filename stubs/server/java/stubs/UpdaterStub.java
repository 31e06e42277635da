/*
 * Stand-in for the app-update service that ru.allavia.appupdater.UpdateRoutines calls (GET /update).
 * It knows the latest version of each app id from /stubs/updates.json: an older app_version or app_build gets
 * {"response_code":"OK","update":{...,"alert":{...}}}, an up-to-date one {"response_code":"OK"}, an unknown app id 404.
 * The update names the asked app id as the new one, unless the app's entry gives its own new_version_app_id (null: none).
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UpdaterStub extends StubServer {
    private final JsonObject latest;

    private UpdaterStub(HttpServer server, JsonObject latest) {
        super(server);
        this.latest = latest;
    }

    public static UpdaterStub start(int port) throws IOException {
        JsonObject latest;
        try (Reader in = new InputStreamReader(UpdaterStub.class.getResourceAsStream("/stubs/updates.json"), StandardCharsets.UTF_8)) {
            latest = JsonParser.parseReader(in).getAsJsonObject();
        }
        UpdaterStub stub = new UpdaterStub(bind(port), latest);
        stub.server.createContext("/update", stub::update);
        stub.server.start();
        return stub;
    }

    private void update(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        String appId = params.get("app_id");
        JsonObject app = appId == null ? null : latest.getAsJsonObject(appId);
        if (app == null) {
            reply(ex, 404, "{\"response_code\":\"not_found\"}");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("response_code", "OK");
        if (number(params.get("app_build")) < app.get("version_code").getAsInt()
                || compare(params.get("app_version"), app.get("version_name").getAsString()) < 0) {
            JsonObject update = new JsonObject();
            update.add("new_version_app_id", app.has("new_version_app_id") ? app.get("new_version_app_id") : new JsonPrimitive(appId));
            update.add("alert", app.get("alert"));
            body.add("update", update);
        }
        reply(ex, 200, body.toString());
    }

    /** Compares dotted version names part by part, numerically. */
    private static int compare(String a, String b) {
        String[] x = String.valueOf(a).split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8083).url());
    }
}

// Stand-in for the app's sync backend (https://backend.example): a JDK HTTP server keeping accounts, roasts and offered coffees in memory.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    private static HttpServer server;
    private static int quota;
    private static JSONArray coffees;
    private static final Map<String, Integer> roastsLeft = new HashMap<>();
    private static final Map<String, Map<String, JSONObject>> roasts = new HashMap<>();

    /** args: port, roast quota per account, file holding a JSON array of coffees to offer (optional). */
    public static void main(String[] args) throws Exception {
        System.out.println("Backend on http://127.0.0.1:" + start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : null));
    }

    /** Starts on the loopback port (0 picks a free one) and returns the port. */
    public static int start(int port, int roastQuota, String coffeesFile) throws IOException, JSONException {
        quota = roastQuota;
        coffees = coffeesFile == null ? new JSONArray() : new JSONArray(new String(Files.readAllBytes(Paths.get(coffeesFile)), StandardCharsets.UTF_8));
        roastsLeft.clear();
        roasts.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", BackendServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("x-auth-token");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer = "";
        try {
            if (token == null) {
                status = 401;
            } else {
                roastsLeft.putIfAbsent(token, quota);
                roasts.putIfAbsent(token, new LinkedHashMap<>());
                switch (exchange.getRequestURI().getPath()) {
                    case "/api/userdetails":
                        answer = new JSONObject().put("command", "user:").put("roastsleft", roastsLeft.get(token))
                                .put("premium", false).put("coffees", coffees).toString();
                        break;
                    case "/api/roasts":
                        answer = upload(token, new JSONObject(body).getJSONArray("roasts"));
                        if (answer == null) {
                            status = 403;
                            answer = "6";
                        }
                        break;
                    case "/api/getroasts":
                        answer = new JSONArray(roasts.get(token).values()).toString();
                        break;
                    default:
                        status = 404;
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = String.valueOf(e.getMessage());
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** Stores the roasts (new ones while the quota lasts) and answers "roasts:<externalId>;<localId>;...", or null when none fit. */
    private static String upload(String token, JSONArray sent) throws JSONException {
        Map<String, JSONObject> held = roasts.get(token);
        StringBuilder answer = new StringBuilder("roasts:");
        boolean full = false;
        for (int i = 0; i < sent.length(); i++) {
            JSONObject roast = sent.getJSONObject(i);
            String id = roast.optString("idexternal");
            if (!held.containsKey(id)) {
                if (full = roastsLeft.get(token) <= 0) continue;
                roastsLeft.put(token, roastsLeft.get(token) - 1);
                id = UUID.randomUUID().toString();
            }
            held.put(id, asDownload(roast, id));
            answer.append(id).append(';').append(roast.getString("id")).append(';');
        }
        return full && answer.length() == 7 ? null : answer.toString();
    }

    /** The uploaded roast in the form the app's import reads. */
    private static JSONObject asDownload(JSONObject roast, String id) throws JSONException {
        JSONObject batch = roast.optJSONObject("rb");
        JSONObject blend = new JSONObject().put("coffee", coffees(batch == null ? null : batch.optJSONArray("coffees")));
        strings(batch == null ? new JSONObject() : batch, blend, "name", "info");
        JSONObject download = new JSONObject(roast.toString()).put("_id", id).put("blend", blend)
                .put("coffee", coffees(roast.optJSONArray("coffees"))).put("extcooling", roast.optBoolean("extcooling"))
                .put("weightloss", roast.optDouble("weightloss", 0)).put("batchsize", roast.optDouble("batchsize", 0));
        strings(roast, download, "date", "roaster", "name", "tmpcurve", "degreeofroast", "atemp");
        return download;
    }

    private static JSONArray coffees(JSONArray sent) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject coffee = sent.getJSONObject(i);
            JSONObject copy = new JSONObject(coffee.toString());
            strings(coffee, copy, "name", "country", "shop", "processing", "varietal");
            try {
                copy.put("year", Integer.parseInt(coffee.optString("year")));
            } catch (NumberFormatException e) {
                copy.put("year", JSONObject.NULL);
            }
            out.put(copy);
        }
        return out;
    }

    private static void strings(JSONObject from, JSONObject to, String... keys) throws JSONException {
        for (String key : keys) to.put(key, from.optString(key));
    }
}

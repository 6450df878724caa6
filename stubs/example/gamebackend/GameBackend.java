/*
 * Stand-in for the game's backend, https://game-backend.example/google/api: a game's server that
 * isn't here. A small HTTP server on 127.0.0.1 that answers the app's POSTs by the "method" query
 * parameter and keeps what it was sent, so that a caller can read it.
 */
package example.gamebackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameBackend {
    private final HttpServer server;
    private final List<String> skus;
    private final Map<String, String> firebaseTokens = new ConcurrentHashMap<>();
    private final Set<String> purchaseTokens = ConcurrentHashMap.newKeySet();
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    /** Serves on the given port of 127.0.0.1 (0 for any free one) and sells the given SKUs. */
    public GameBackend(int port, String... skus) throws IOException {
        this.skus = Arrays.asList(skus);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/google/api", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The query parameters of every request, in the order they came. */
    public List<Map<String, String>> getRequests() {
        return requests;
    }

    /** The push token last sent for the user, or null. */
    public String getFirebaseToken(String userId) {
        return firebaseTokens.get(userId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        requests.add(params);
        byte[] reply;
        try {
            reply = answer(params).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(reply);
        }
    }

    private JSONObject answer(Map<String, String> params) throws JSONException {
        String user = params.get("u");
        switch (String.valueOf(params.get("method"))) {
            case "getInApps":
                return new JSONObject().put("list", new JSONArray(skus));
            case "updateFirebaseToken":
                String token = params.get("token");
                if (user == null || token == null) return error("u and token are needed");
                firebaseTokens.put(user, token);
                return new JSONObject().put("ok", 1);
            case "processPurchase":
                String purchaseToken = params.get("purchaseToken");
                if (user == null || purchaseToken == null) return error("u and purchaseToken are needed");
                if (!skus.contains(params.get("sku"))) return error("unknown sku");
                if (!purchaseTokens.add(purchaseToken)) return error("purchase already processed");
                return new JSONObject().put("ok", 1);
            default:
                return error("unknown method");
        }
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}

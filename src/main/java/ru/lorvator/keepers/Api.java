/*
 * Builds request urls for the game backend. create sets the base url, a request method fills the
 * parameter map with a method name and its arguments, and build joins them into a query string.
 */
package ru.lorvator.keepers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Api {
    private String url;
    private Map<String, Serializable> params;

    public Api() {
        params = new HashMap<>();
    }

    public Api updateFirebaseToken(String userId, String firebaseToken) {
        params.put("method", "updateFirebaseToken");
        params.put("u", userId);
        params.put("token", firebaseToken);
        return this;
    }

    public Api getInApps() {
        params.put("method", "getInApps");
        return this;
    }

    public Api processPurchase(String userId, String sku, String purchaseToken) {
        params.put("method", "processPurchase");
        params.put("u", userId);
        params.put("sku", sku);
        params.put("purchaseToken", purchaseToken);
        return this;
    }

    /**
     * The first parameter is preceded by ? and the rest by &, and each value is written in its
     * string form. Entry order follows HashMap iteration, not the order of the put calls. For
     * example, create().getInApps().build() gives the base url plus ?method=getInApps. Calling two
     * request methods on one object keeps the earlier keys and overwrites method.
     */
    public String build() {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        int i = 0;
        for (Map.Entry<String, Serializable> entry : params.entrySet()) {
            if (i == 0) sb.append('?');
            else sb.append('&');
            i++;
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    public static Api create() {
        Api api = new Api();
        api.url = "https://game-backend.example/google/api";
        return api;
    }
}

/*
 * Part of the local server stand-in (see LocalServer): the app-store integration service (AIS).
 * GET /ais/v3/products answers the product catalogue of an app id and store
 * (stubs/data/ais_catalog.json: offer groups, their products and which are active), with the
 * signed-in user's trial and purchase state per product. POST /ais/v3/claim records the store
 * receipt a user claims: the product must be in the catalogue (and active, unless it is a
 * restore), the receipt must carry its purchase token, and a token claimed by one user cannot be
 * claimed by another.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppStoreIntegrationService implements HttpHandler {
    public static final String PATH = "/ais/v3/";

    /** Claims by user id; each is the request body the app sent, with the user's token key. */
    public static final Map<String, List<JsonObject>> claims = new ConcurrentHashMap<>();
    private static final Map<String, String> tokenOwners = new ConcurrentHashMap<>();
    private static JsonObject catalog;

    private static synchronized JsonObject catalog() {
        if (catalog == null) {
            try (Reader r = Files.newBufferedReader(LocalServer.data("ais_catalog.json"), StandardCharsets.UTF_8)) {
                catalog = JsonParser.parseReader(r).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return catalog;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject user = Accounts.userFor(exchange);
        if (user == null) {
            Http.json(exchange, 401, "{\"error_code\":\"UNAUTHORIZED\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals(PATH + "products") && method.equals("GET")) {
            products(exchange, user.get("userId").getAsString());
        } else if (path.equals(PATH + "claim") && method.equals("POST")) {
            claim(exchange, user.get("userId").getAsString());
        } else {
            Http.json(exchange, 404, "{\"error_code\":\"NOT_FOUND\"}");
        }
    }

    private static JsonArray groups(String appId, String store) {
        JsonObject app = appId == null ? null : catalog().getAsJsonObject(appId);
        return app == null || store == null || !app.has(store) ? null : app.getAsJsonArray(store);
    }

    private static JsonObject findProduct(JsonArray groups, String productId) {
        for (JsonElement g : groups) {
            for (JsonElement p : g.getAsJsonObject().getAsJsonArray("products")) {
                if (p.getAsJsonObject().get("product_id").getAsString().equals(productId)) {
                    return p.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private void products(HttpExchange exchange, String userId) throws IOException {
        Map<String, String> q = Http.query(exchange);
        JsonArray groups = groups(q.get("app_id"), q.get("store_name"));
        if (groups == null) {
            Http.json(exchange, 404, "{\"error_code\":\"APP_NOT_FOUND\"}");
            return;
        }
        List<JsonObject> mine = claims.getOrDefault(userId, List.of());
        JsonArray outGroups = new JsonArray();
        for (JsonElement g : groups) {
            JsonObject group = g.getAsJsonObject().deepCopy();
            String groupId = group.get("offer_group_id").getAsString();
            if (q.containsKey("offer_group_id") && !q.get("offer_group_id").equals(groupId)) {
                continue;
            }
            for (JsonElement p : group.getAsJsonArray("products")) {
                JsonObject product = p.getAsJsonObject();
                JsonObject claim = null;
                for (JsonObject c : mine) {
                    if (c.get("product_id").getAsString().equals(product.get("product_id").getAsString())) {
                        claim = c;
                    }
                }
                product.addProperty("free_trial_consumed", claim != null);
                product.addProperty("intro_offer_consumed", claim != null);
                if (claim == null) {
                    product.add("purchase_info", null);
                } else {
                    JsonObject info = new JsonObject();
                    info.addProperty("subscription_status", "Active");
                    info.addProperty("purchase_date", claim.get("claimed_at").getAsString());
                    info.add("expiry_date", null);
                    product.add("purchase_info", info);
                }
            }
            outGroups.add(group);
        }
        JsonObject out = new JsonObject();
        out.addProperty("app_id", q.get("app_id"));
        out.add("offer_groups", outGroups);
        Http.json(exchange, 200, out);
    }

    private void claim(HttpExchange exchange, String userId) throws IOException {
        JsonObject body;
        JsonObject receipt;
        try {
            body = JsonParser.parseString(Http.bodyText(exchange)).getAsJsonObject();
            receipt = JsonParser.parseString(body.get("receipt").getAsString()).getAsJsonObject();
        } catch (RuntimeException e) {
            Http.json(exchange, 400, "{\"error_code\":\"INVALID_REQUEST\"}");
            return;
        }
        String store = body.has("store_name") ? body.get("store_name").getAsString() : null;
        JsonArray groups = groups(body.has("app_id") ? body.get("app_id").getAsString() : null, store);
        String productId = body.has("product_id") ? body.get("product_id").getAsString() : "";
        JsonObject product = groups == null ? null : findProduct(groups, productId);
        boolean restore = body.has("is_restore") && body.get("is_restore").getAsBoolean();
        if (product == null || (!restore && !product.get("product_active").getAsBoolean())) {
            Http.json(exchange, 400, "{\"error_code\":\"INVALID_PRODUCT\"}");
            return;
        }
        String tokenKey = "SAMSUNG".equals(store) ? "mPurchaseId" : "purchaseToken";
        if (!receipt.has(tokenKey)) {
            Http.json(exchange, 400, "{\"error_code\":\"INVALID_RECEIPT\"}");
            return;
        }
        String token = receipt.get(tokenKey).getAsString();
        String owner = tokenOwners.putIfAbsent(token, userId);
        if (owner != null && !owner.equals(userId)) {
            Http.json(exchange, 409, "{\"error_code\":\"RECEIPT_CLAIMED_BY_ANOTHER_USER\"}");
            return;
        }
        body.addProperty("claimed_at", Instant.now().toString());
        claims.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(body);
        JsonObject out = new JsonObject();
        out.addProperty("status", "CLAIMED");
        out.addProperty("product_id", productId);
        out.addProperty("purchase_token", token);
        Http.json(exchange, 200, out);
    }
}

/*
 * Part of the local server stand-in (see LocalServer): the commerce profile service
 * (GET /abp_profile/v1). It keeps each user's subscriptions (stubs/data/commerce.json; a user not
 * listed has none) and answers the query as the service does: only active subscriptions unless
 * include_inactive_subscriptions=true, only the sections named in include_sections, disabled
 * fulfillable items only with include_disabled_fis=true, and pages of `limit` subscriptions after
 * `after_index`, answered 206 while more remain.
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CommerceProfileService implements HttpHandler {
    public static final String PATH = "/abp_profile/v1";

    private static JsonObject data;

    private static synchronized JsonObject data() {
        if (data == null) {
            try (Reader r = Files.newBufferedReader(LocalServer.data("commerce.json"), StandardCharsets.UTF_8)) {
                data = JsonParser.parseReader(r).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject user = Accounts.userFor(exchange);
        if (user == null) {
            Http.json(exchange, 401, "{\"error_code\":\"UNAUTHORIZED\"}");
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            Http.json(exchange, 405, "{\"error_code\":\"METHOD_NOT_ALLOWED\"}");
            return;
        }
        Map<String, String> q = Http.query(exchange);
        Set<String> sections = new HashSet<>();
        if (q.containsKey("include_sections")) {
            for (String s : q.get("include_sections").split(",")) {
                sections.add(s.trim());
            }
        }
        boolean inactive = "true".equals(q.get("include_inactive_subscriptions"));
        boolean disabledFis = "true".equals(q.get("include_disabled_fis"));
        int after;
        int limit;
        try {
            after = q.containsKey("after_index") ? Integer.parseInt(q.get("after_index")) : -1;
            limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
        } catch (NumberFormatException e) {
            Http.json(exchange, 400, "{\"error_code\":\"BAD_REQUEST\"}");
            return;
        }

        JsonObject entry = data().getAsJsonObject(user.get("userId").getAsString());
        JsonArray all = entry != null ? entry.getAsJsonArray("subscriptions") : new JsonArray();
        JsonArray matching = new JsonArray();
        for (JsonElement e : all) {
            if (inactive || "ACTIVE".equals(e.getAsJsonObject().get("status").getAsString())) {
                matching.add(e);
            }
        }
        JsonArray page = new JsonArray();
        for (int i = after + 1; i < matching.size() && page.size() < limit; i++) {
            page.add(shape(matching.get(i).getAsJsonObject().deepCopy(), sections, disabledFis));
        }
        boolean more = after + 1 + page.size() < matching.size();

        JsonObject commerce = new JsonObject();
        commerce.add("subscriptions", page);
        JsonObject out = new JsonObject();
        out.add("commerce_profile", commerce);
        out.add("personalisation_profile", entry != null && entry.has("personalisation_profile")
                ? entry.get("personalisation_profile") : new JsonObject());
        Http.json(exchange, more ? 206 : 200, out);
    }

    /** Drops the sections not asked for, and disabled fulfillable items unless asked for. */
    private static JsonObject shape(JsonObject sub, Set<String> sections, boolean disabledFis) {
        if (!sections.contains("CONTRACT_DETAILS")) {
            sub.remove("contract_details");
        }
        if (!sections.contains("APP_STORE_DETAILS")) {
            sub.remove("app_store_details");
        }
        if (!sections.contains("OFFER_DETAILS")) {
            sub.remove("offer_details");
            return sub;
        }
        for (JsonElement o : sub.getAsJsonArray("offer_details")) {
            JsonObject offer = o.getAsJsonObject();
            if (!sections.contains("PRODUCT_ARRANGEMENTS")) {
                offer.remove("product_arrangement");
                continue;
            }
            JsonObject arrangement = offer.getAsJsonObject("product_arrangement");
            if (!sections.contains("FULFILLABLE_ITEMS")) {
                arrangement.remove("fulfillable_items");
            } else if (!disabledFis) {
                JsonObject items = arrangement.getAsJsonObject("fulfillable_items");
                for (String key : new HashSet<>(items.keySet())) {
                    if (!items.getAsJsonObject(key).get("enabled").getAsBoolean()) {
                        items.remove(key);
                    }
                }
            }
        }
        return sub;
    }

}

/*
 * Part of the local server stand-in (see LocalServer): the support plan's entitlements per
 * organization (stubs/data/entitlements.json) and the product metadata catalogues that fill the
 * case form's product details (stubs/data/product-metadata.json).
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Answers entitlement and product metadata requests from two local JSON files, each read on first
 * use and then kept for the life of the process, so edits to those files take effect only after a
 * restart. Any request for which Accounts.userFor gives null gets 401.
 */
public final class ProductService {
    private static final String METADATA = "/metadata/c14e/product/";
    private static JsonObject entitlements;
    private static JsonObject metadata;

    private ProductService() {
    }

    public static void register(HttpServer server) {
        server.createContext("/supportplan/supportEntitlements/v1", ProductService::handle);
        server.createContext(METADATA, ProductService::handle);
    }

    /** The organization's entitlement to a product code, or null. */
    public static synchronized JsonObject entitlement(String org, String productCode) {
        JsonArray list = entitlements().getAsJsonArray(org);
        if (list != null) {
            for (JsonElement e : list) {
                if (e.getAsJsonObject().get("productCode").getAsString().equals(productCode)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The metadata catalogue of a product code, or null when the product has none. */
    public static synchronized JsonObject metadata(String productCode) {
        if (metadata == null) {
            metadata = read("product-metadata.json");
        }
        return metadata.getAsJsonObject(productCode);
    }

    private static JsonObject entitlements() {
        if (entitlements == null) {
            entitlements = read("entitlements.json");
        }
        return entitlements;
    }

    private static JsonObject read(String name) {
        try (Reader r = Files.newBufferedReader(LocalServer.data(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (Accounts.userFor(exchange) == null) {
            Http.json(exchange, 401, "{\"error\":[{\"code\":\"UNAUTHORIZED\",\"message\":\"A valid access token is required\"}]}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(METADATA) && path.endsWith("/v1")) {
            JsonObject catalogue = metadata(path.substring(METADATA.length(), path.length() - 3));
            if (catalogue == null) {
                Http.json(exchange, 404, "{\"error\":[{\"code\":\"NOT_FOUND\",\"message\":\"No metadata for this product\"}]}");
            } else {
                Http.json(exchange, 200, catalogue);
            }
            return;
        }
        String org = Http.query(exchange).get("identifier");
        JsonArray orgs = new JsonArray();
        JsonArray list;
        synchronized (ProductService.class) {
            list = org == null ? null : entitlements().getAsJsonArray(org);
        }
        JsonArray productEntitlements = new JsonArray();
        if (list != null) {
            for (JsonElement e : list) {
                JsonObject item = new JsonObject();
                item.add("entitlement", e);
                productEntitlements.add(item);
            }
        }
        JsonObject ids = new JsonObject();
        ids.addProperty("orgId", org);
        ids.addProperty("orgSource", Http.query(exchange).getOrDefault("source", "IMS"));
        JsonObject entry = new JsonObject();
        entry.add("product_entitlements", productEntitlements);
        entry.add("ids", ids);
        orgs.add(entry);
        JsonObject out = new JsonObject();
        out.add("orgs", orgs);
        Http.json(exchange, 200, out);
    }
}

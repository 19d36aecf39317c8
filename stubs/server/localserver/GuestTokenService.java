/*
 * Part of the local server stand-in (see LocalServer): the identity service's guest-token
 * endpoint (POST /ims/check/v6/token, a form with guest_allowed, scope and client_id). It issues
 * a guest access token with its lifetime in milliseconds and a "gds" cookie naming the guest
 * device; a request that carries a gds cookie it issued keeps that guest. Its rules are in
 * stubs/data/guest-token.json.
 */
package localserver;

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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GuestTokenService implements HttpHandler {
    private final Set<String> scopes = new HashSet<>();
    private final long tokenLifetimeMs;
    private final long gdsMaxAgeSeconds;
    /** gds cookie value -> when it expires (epoch ms). */
    private final Map<String, Long> devices = new ConcurrentHashMap<>();

    public GuestTokenService() throws IOException {
        try (Reader r = Files.newBufferedReader(LocalServer.data("guest-token.json"), StandardCharsets.UTF_8)) {
            JsonObject rules = JsonParser.parseReader(r).getAsJsonObject();
            for (JsonElement e : rules.getAsJsonArray("scopes")) {
                scopes.add(e.getAsString());
            }
            tokenLifetimeMs = rules.get("tokenLifetimeMs").getAsLong();
            gdsMaxAgeSeconds = rules.get("gdsMaxAgeSeconds").getAsLong();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            Http.json(exchange, 405, error("method_not_allowed", "POST only"));
            return;
        }
        Map<String, String> form = Http.form(Http.bodyText(exchange));
        if (!"true".equals(form.get("guest_allowed"))) {
            Http.json(exchange, 400, error("invalid_request", "guest_allowed must be true"));
            return;
        }
        String clientId = form.get("client_id");
        if (clientId == null || clientId.isEmpty() || "null".equals(clientId)) {
            Http.json(exchange, 400, error("invalid_client", "client_id is missing"));
            return;
        }
        String scope = form.get("scope");
        if (scope != null) {
            for (String s : scope.split(",")) {
                if (!scopes.contains(s.trim())) {
                    Http.json(exchange, 400, error("invalid_scope", "unknown scope " + s.trim()));
                    return;
                }
            }
        }
        String gds = knownGds(exchange.getRequestHeaders().getFirst("Cookie"));
        if (gds == null) {
            gds = "gds-" + UUID.randomUUID();
        }
        devices.put(gds, System.currentTimeMillis() + gdsMaxAgeSeconds * 1000);
        String token = "gt-" + UUID.randomUUID();

        JsonObject body = new JsonObject();
        body.addProperty("access_token", token);
        body.addProperty("token_type", "bearer");
        body.addProperty("expires_in", tokenLifetimeMs);
        exchange.getResponseHeaders().add("Set-Cookie", "gds=" + gds + "; Max-Age=" + gdsMaxAgeSeconds + "; Path=/; HttpOnly");
        Http.json(exchange, 200, body);
    }

    /** The gds of the Cookie header if this server issued it and it has not expired, else null. */
    private String knownGds(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        for (String cookie : cookieHeader.split(";")) {
            String c = cookie.trim();
            if (c.startsWith("gds=")) {
                String gds = c.substring(4);
                Long expiry = devices.get(gds);
                return expiry != null && expiry > System.currentTimeMillis() ? gds : null;
            }
        }
        return null;
    }

    private static JsonObject error(String code, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.addProperty("error_description", description);
        return o;
    }
}

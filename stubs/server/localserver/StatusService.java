/*
 * Part of the local server stand-in (see LocalServer): the client-credentials token
 * (POST /ims/token/v3?client_id=, form client_secret and grant_type=client_credentials) and the
 * product status events (GET /events?identifier=&source=, with such a token). Its clients and
 * incidents are in stubs/data/status.json; the tokens it issues live until they expire.
 */
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the client-credentials token and the status events from status.json, which is read once
 * at registration. Events returns every incident in that file whatever identifier or source is
 * asked for; the identifier is only checked for presence. Issued tokens stay in the map after they
 * expire.
 */
public final class StatusService implements HttpHandler {
    private final JsonObject data;
    /** Issued token → the time it expires (ms). */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    private StatusService() throws IOException {
        try (Reader r = Files.newBufferedReader(LocalServer.data("status.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    public static void register(HttpServer server) throws IOException {
        StatusService service = new StatusService();
        server.createContext("/ims/token/v3", service);
        server.createContext("/events", service);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/ims/token/v3") && "POST".equals(exchange.getRequestMethod())) {
            token(exchange);
        } else if (path.equals("/events") && "GET".equals(exchange.getRequestMethod())) {
            events(exchange);
        } else {
            Http.json(exchange, 404, OrganizationService.error("not_found"));
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = Http.form(Http.bodyText(exchange));
        if (!"client_credentials".equals(form.get("grant_type"))) {
            Http.json(exchange, 400, OrganizationService.error("unsupported_grant_type"));
            return;
        }
        String clientId = Http.query(exchange).get("client_id");
        boolean known = false;
        for (JsonElement e : data.getAsJsonArray("clients")) {
            JsonObject c = e.getAsJsonObject();
            known |= c.get("clientId").getAsString().equals(clientId)
                    && c.get("clientSecret").getAsString().equals(form.get("client_secret"));
        }
        if (!known) {
            Http.json(exchange, 401, OrganizationService.error("invalid_client"));
            return;
        }
        int lifetime = data.get("tokenLifetimeSeconds").getAsInt();
        String token = "cc-" + UUID.randomUUID();
        tokens.put(token, System.currentTimeMillis() + lifetime * 1000L);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", token);
        out.addProperty("token_type", "bearer");
        out.addProperty("expires_in", lifetime);
        Http.json(exchange, 200, out);
    }

    private void events(HttpExchange exchange) throws IOException {
        String token = Http.bearer(exchange);
        Long expires = token == null ? null : tokens.get(token);
        if (expires == null || expires < System.currentTimeMillis()) {
            Http.json(exchange, 401, OrganizationService.error("invalid_token"));
            return;
        }
        if (Http.query(exchange).get("identifier") == null) {
            Http.json(exchange, 400, OrganizationService.error("identifier is required"));
            return;
        }
        JsonObject out = new JsonObject();
        out.add("incidents", data.getAsJsonArray("incidents"));
        Http.json(exchange, 200, out);
    }
}

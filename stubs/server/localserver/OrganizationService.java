/*
 * Part of the local server stand-in (see LocalServer): the organizations service
 * (GET /jil-api/v2/organizations/, the signed-in user's organizations) and the account-team feed
 * (GET /snap/GetExlSupportLaunchContactsDataTask?OrgID=, the team rows of an organization, asked
 * for with the feed's own API token). Data: stubs/data/organizations.json.
 */
package localserver;

import com.google.gson.JsonArray;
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

public final class OrganizationService implements HttpHandler {
    private final JsonObject data;

    private OrganizationService() throws IOException {
        try (Reader r = Files.newBufferedReader(LocalServer.data("organizations.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    public static void register(HttpServer server) throws IOException {
        OrganizationService service = new OrganizationService();
        server.createContext("/jil-api/v2/organizations", service);
        server.createContext("/snap/GetExlSupportLaunchContactsDataTask", service);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            Http.json(exchange, 405, error("method_not_allowed"));
        } else if (exchange.getRequestURI().getPath().startsWith("/jil-api/")) {
            organizations(exchange);
        } else {
            team(exchange);
        }
    }

    /** The organizations the user of the Bearer token belongs to (the user's ownerOrg). */
    private void organizations(HttpExchange exchange) throws IOException {
        JsonObject user = Accounts.userFor(exchange);
        if (user == null) {
            Http.json(exchange, 401, error("invalid_token"));
            return;
        }
        String ownerOrg = user.get("ownerOrg").getAsString();
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("organizations")) {
            JsonObject org = e.getAsJsonObject().deepCopy();
            if (org.get("id").getAsString().equals(ownerOrg)) {
                org.remove("team");
                out.add(org);
            }
        }
        Http.json(exchange, 200, out);
    }

    /** The team rows of the organization whose id (before "@") is OrgID; none for an unknown one. */
    private void team(HttpExchange exchange) throws IOException {
        if (!data.get("teamFeedToken").getAsString().equals(Http.bearer(exchange))) {
            Http.json(exchange, 401, error("invalid_token"));
            return;
        }
        Map<String, String> query = Http.query(exchange);
        String orgId = query.get("OrgID");
        if (orgId == null) {
            Http.json(exchange, 400, error("OrgID is required"));
            return;
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("organizations")) {
            JsonObject org = e.getAsJsonObject();
            if (!orgId.isEmpty() && org.get("id").getAsString().split("@")[0].equals(orgId)) {
                out.addAll(org.getAsJsonArray("team"));
            }
        }
        Http.json(exchange, 200, out);
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }
}

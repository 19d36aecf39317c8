/*
 * Part of the local server stand-in (see LocalServer): IMS jump tokens. POST /ims/jumptoken/v1
 * (with the user's Bearer token and target_client_id) issues a one-time jump URL on this server;
 * loading that URL with its target parameters redirects to target_redirect_uri, once.
 */
package localserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class JumpTokenService implements HttpHandler {
    /** Registered on "/ims/jump", which both paths start with. */
    static final String ISSUE_PATH = "/ims/jumptoken/v1";
    static final String JUMP_PATH = "/ims/jump/";

    private final String baseUrl;
    /** Unused jump ids and the target_redirect_uri each was issued with (may be ""). */
    private final Map<String, String> issued = new ConcurrentHashMap<>();

    public JumpTokenService(String baseUrl) {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Http.query(exchange);
        if (path.equals(ISSUE_PATH) && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = Http.form(Http.bodyText(exchange));
            if (form.containsKey("client_id")) {
                // The SDK's form: a jump to the account-deletion page.
                AccountDeletionService.jumpToken(exchange, form);
                return;
            }
            issue(exchange, query);
        } else if (path.startsWith(JUMP_PATH) && exchange.getRequestMethod().equals("GET")) {
            jump(exchange, path.substring(JUMP_PATH.length()), query);
        } else {
            Http.json(exchange, 404, error("not_found", path));
        }
    }

    private void issue(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (Accounts.userFor(exchange) == null) {
            Http.json(exchange, 401, error("invalid_token", "a valid user access token is required"));
            return;
        }
        String clientId = query.get("target_client_id");
        if (clientId == null || clientId.isEmpty()) {
            Http.json(exchange, 400, error("invalid_request", "target_client_id is required"));
            return;
        }
        String id = UUID.randomUUID().toString();
        issued.put(id, query.getOrDefault("target_redirect_uri", ""));
        JsonObject answer = new JsonObject();
        answer.addProperty("jump", baseUrl + JUMP_PATH + id);
        Http.json(exchange, 200, answer);
    }

    private void jump(HttpExchange exchange, String id, Map<String, String> query) throws IOException {
        String issuedTarget = issued.get(id);
        if (issuedTarget == null) {
            Http.html(exchange, 410, "<html><body><h1>This jump link is unknown or was used already</h1></body></html>");
            return;
        }
        String target = query.getOrDefault("target_redirect_uri", issuedTarget);
        if (query.get("target_client_id") == null || target.isEmpty()) {
            Http.html(exchange, 400, "<html><body><h1>target_client_id and target_redirect_uri are required</h1></body></html>");
            return;
        }
        if (issued.remove(id) == null) {
            Http.html(exchange, 410, "<html><body><h1>This jump link is unknown or was used already</h1></body></html>");
            return;
        }
        Http.redirect(exchange, target);
    }

    private static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.addProperty("error_description", message);
        return o;
    }
}

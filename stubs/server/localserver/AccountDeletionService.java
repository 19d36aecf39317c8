/*
 * Part of the local server stand-in (see LocalServer): the identity service's account clusters
 * and jump tokens, and the account page where a user deletes the account.
 *   GET  /ims/account_cluster/v2   the Bearer token's user's account clusters (its accounts, with
 *                                  their types)
 *   POST /ims/jumptoken/v1         (client_id, target_redirect_uri; handed on by JumpTokenService)
 *                                  a one-time jump URL, for the Bearer token's user, to the
 *                                  deletion page
 *   GET  /ims/jump/v1/{token}      spends the jump token and sends the browser to the deletion page
 *   GET  /account/delete/{session} the deletion page; POST deletes the account (its session token
 *                                  is revoked) and redirects to target_redirect_uri
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountDeletionService {
    /** A jump or deletion session: whose account, with which token, and where to go when done. */
    private static final class Grant {
        final JsonObject user;
        final String accessToken;
        final String redirectUri;

        Grant(JsonObject user, String accessToken, String redirectUri) {
            this.user = user;
            this.accessToken = accessToken;
            this.redirectUri = redirectUri;
        }
    }

    private static final Map<String, Grant> jumpTokens = new ConcurrentHashMap<>();
    private static final Map<String, Grant> sessions = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> deleted = new ConcurrentHashMap<>();

    private AccountDeletionService() {
    }

    public static void register(HttpServer server) {
        server.createContext("/ims/account_cluster/v2", AccountDeletionService::clusters);
        server.createContext("/ims/jump/v1/", AccountDeletionService::jump);
        server.createContext("/account/delete/", AccountDeletionService::deletionPage);
    }

    /** Whether the user's account was deleted on the deletion page. */
    public static boolean isDeleted(String userId) {
        return deleted.containsKey(userId);
    }

    private static JsonObject signedInUser(HttpExchange exchange) throws IOException {
        JsonObject user = Accounts.userFor(exchange);
        if (user == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_token");
            error.addProperty("error_description", "The access token is not valid.");
            Http.json(exchange, 401, error);
        }
        return user;
    }

    private static void clusters(HttpExchange exchange) throws IOException {
        JsonObject user = signedInUser(exchange);
        if (user == null) {
            return;
        }
        // A cluster holds the accounts that share an email address.
        JsonArray accounts = new JsonArray();
        for (var element : Accounts.users()) {
            JsonObject other = element.getAsJsonObject();
            if (other.get("email").getAsString().equalsIgnoreCase(user.get("email").getAsString())) {
                JsonObject account = new JsonObject();
                account.addProperty("userId", other.get("userId").getAsString());
                account.addProperty("type", other.get("accountType").getAsString());
                accounts.add(account);
            }
        }
        JsonObject cluster = new JsonObject();
        cluster.add("userAccounts", accounts);
        JsonArray clusters = new JsonArray();
        clusters.add(cluster);
        JsonObject answer = new JsonObject();
        answer.add("clusters", clusters);
        Http.json(exchange, 200, answer);
    }

    static void jumpToken(HttpExchange exchange, Map<String, String> form) throws IOException {
        JsonObject user = signedInUser(exchange);
        if (user == null) {
            return;
        }
        String redirectUri = form.get("target_redirect_uri");
        if (!"POST".equals(exchange.getRequestMethod()) || form.get("client_id") == null || redirectUri == null) {
            Http.json(exchange, 400, "{\"error\":\"invalid_request\",\"error_description\":\"client_id and target_redirect_uri are required.\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        jumpTokens.put(token, new Grant(user, Http.bearer(exchange), redirectUri));
        JsonObject answer = new JsonObject();
        answer.addProperty("jump_token", token);
        answer.addProperty("jump_url", LocalServer.configuredUrl() + "/ims/jump/v1/" + token);
        Http.json(exchange, 200, answer);
    }

    private static void jump(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestURI().getPath().substring("/ims/jump/v1/".length());
        Grant grant = jumpTokens.remove(token);
        if (grant == null) {
            Http.json(exchange, 400, "{\"error\":\"invalid_jump_token\",\"error_description\":\"The jump token is not valid or was already used.\"}");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, grant);
        Http.redirect(exchange, "/account/delete/" + session);
    }

    private static void deletionPage(HttpExchange exchange) throws IOException {
        String session = exchange.getRequestURI().getPath().substring("/account/delete/".length());
        Grant grant = sessions.get(session);
        if (grant == null) {
            Http.html(exchange, 404, "<html><body><p>This page has expired.</p></body></html>");
            return;
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            sessions.remove(session);
            deleted.put(grant.user.get("userId").getAsString(), true);
            Accounts.revoke(grant.accessToken);
            Http.redirect(exchange, grant.redirectUri + "?account_deleted=true");
            return;
        }
        Http.html(exchange, 200, "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + "<h3>Delete your account</h3><p>" + grant.user.get("email").getAsString()
                + " and all its data will be deleted. This cannot be undone.</p>"
                + "<form method=\"post\" action=\"/account/delete/" + session + "\">"
                + "<button type=\"submit\">Delete account</button></form></body></html>");
    }
}

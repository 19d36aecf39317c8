/*
 * Part of the local server stand-in (see LocalServer): the identity service's sign-in (under
 * /ims/). GET /ims/authorize/v1 shows the sign-in page (a form) for the app's client; posting it
 * checks the email and password against stubs/data/users.json (Accounts) and redirects to the
 * redirect URI with a one-time code, or shows the page again with its error. POST /ims/token/v1
 * exchanges the code (or a refresh token) for tokens, issued through Accounts; GET
 * /ims/profile/v1 gives the Bearer token's user; POST /ims/logout/v1 ends that token's session.
 * Client id, client secret and redirect URI are the app's settings (csdk_config.json).
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the sign-in and token exchange with codes and sessions held only in memory, so a restart
 * voids every code and refresh token. A code is removed when it is exchanged, and an expired one
 * when it is presented; codes that are never exchanged stay in the map. A refresh answers with the
 * same refresh token it was given and a new access token.
 */
public final class SignInService implements HttpHandler {
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000;
    private static final long TOKEN_LIFETIME_MS = 24 * 60 * 60 * 1000;

    /** A code the sign-in page issued, until it is exchanged. */
    private static final class Grant {
        final JsonObject user;
        final long expires;

        Grant(JsonObject user) {
            this.user = user;
            this.expires = System.currentTimeMillis() + CODE_LIFETIME_MS;
        }
    }

    /** A signed-in session: its refresh token names it, its access token changes on refresh. */
    private static final class Session {
        final JsonObject user;
        volatile String accessToken;

        Session(JsonObject user) {
            this.user = user;
        }
    }

    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public SignInService() throws IOException {
        try (Reader r = Files.newBufferedReader(LocalServer.root().resolve("src/main/assets/csdk_config.json"), StandardCharsets.UTF_8)) {
            JsonObject config = JsonParser.parseReader(r).getAsJsonObject();
            clientId = config.get("clientId").getAsString();
            clientSecret = config.get("clientSecret").getAsString();
            redirectUri = config.get("redirectUri").getAsString();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/ims/authorize/v1") && method.equals("GET")) {
            Map<String, String> query = Http.query(exchange);
            if (knownClient(exchange, query)) {
                Http.html(exchange, 200, page(query, "", null));
            }
        } else if (path.equals("/ims/authorize/v1") && method.equals("POST")) {
            signIn(exchange, Http.form(Http.bodyText(exchange)));
        } else if (path.equals("/ims/token/v1") && method.equals("POST")) {
            token(exchange, Http.form(Http.bodyText(exchange)));
        } else if (path.equals("/ims/profile/v1") && method.equals("GET")) {
            profile(exchange);
        } else if (path.equals("/ims/logout/v1") && method.equals("POST")) {
            String token = Http.bearer(exchange);
            Accounts.revoke(token);
            sessions.values().removeIf(s -> s.accessToken.equals(token));
            Http.json(exchange, 200, new JsonObject());
        } else {
            Http.json(exchange, 404, error("not_found", method + " " + path));
        }
    }

    /** The client and redirect URI must be the app's; otherwise an error page, no redirect. */
    private boolean knownClient(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (clientId.equals(params.get("client_id")) && redirectUri.equals(params.get("redirect_uri"))) {
            return true;
        }
        Http.html(exchange, 400, "<!DOCTYPE html><html><body><p class=\"error\">Unknown client or redirect URI.</p></body></html>");
        return false;
    }

    private void signIn(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!knownClient(exchange, form)) {
            return;
        }
        String email = form.getOrDefault("email", "");
        JsonObject user = Accounts.byEmail(email);
        if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
            Http.html(exchange, 200, page(form, email, "The email address or password is incorrect."));
            return;
        }
        String code = "code-" + UUID.randomUUID();
        codes.put(code, new Grant(user));
        String location = redirectUri + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8);
        if (form.get("state") != null) {
            location += "&state=" + URLEncoder.encode(form.get("state"), StandardCharsets.UTF_8);
        }
        Http.redirect(exchange, location);
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            Http.json(exchange, 401, error("invalid_client", "The client id or secret is not valid."));
            return;
        }
        Session session;
        if ("authorization_code".equals(form.get("grant_type"))) {
            Grant grant = form.get("code") == null ? null : codes.remove(form.get("code"));
            if (grant == null) {
                Http.json(exchange, 400, error("invalid_grant", "The code is not valid or was already used."));
                return;
            }
            if (grant.expires < System.currentTimeMillis()) {
                Http.json(exchange, 400, error("invalid_grant", "The code has expired."));
                return;
            }
            session = new Session(grant.user);
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            session = form.get("refresh_token") == null ? null : sessions.get(form.get("refresh_token"));
            if (session == null) {
                Http.json(exchange, 400, error("invalid_grant", "The refresh token is not valid."));
                return;
            }
            Accounts.revoke(session.accessToken);
        } else {
            Http.json(exchange, 400, error("unsupported_grant_type", "grant_type must be authorization_code or refresh_token."));
            return;
        }
        String refreshToken = form.getOrDefault("refresh_token", "rt-" + UUID.randomUUID());
        session.accessToken = Accounts.issueToken(session.user);
        sessions.put(refreshToken, session);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", session.accessToken);
        answer.addProperty("refresh_token", refreshToken);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("expires_in", TOKEN_LIFETIME_MS);
        Http.json(exchange, 200, answer);
    }

    private void profile(HttpExchange exchange) throws IOException {
        JsonObject user = Accounts.userFor(exchange);
        if (user == null) {
            Http.json(exchange, 401, error("invalid_token", "The access token is not valid."));
            return;
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("userId", user.get("userId").getAsString());
        profile.addProperty("authId", user.get("userId").getAsString());
        profile.addProperty("displayName", user.get("firstName").getAsString() + " " + user.get("lastName").getAsString());
        profile.addProperty("first_name", user.get("firstName").getAsString());
        profile.addProperty("last_name", user.get("lastName").getAsString());
        profile.addProperty("email", user.get("email").getAsString());
        profile.addProperty("emailVerified", true);
        profile.addProperty("countryCode", user.get("countryCode").getAsString());
        profile.addProperty("account_type", user.get("accountType").getAsString());
        profile.addProperty("ownerOrg", user.get("ownerOrg").getAsString());
        JsonArray languages = new JsonArray();
        languages.add(user.get("language").getAsString());
        profile.add("preferred_languages", languages);
        Http.json(exchange, 200, profile);
    }

    /** The sign-in page: a form that posts back here, with the request's client fields. */
    private static String page(Map<String, String> params, String email, String error) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>")
                .append("<h1>Sign in</h1>");
        if (error != null) {
            html.append("<p class=\"error\">").append(escape(error)).append("</p>");
        }
        html.append("<form method=\"post\" action=\"/ims/authorize/v1\">");
        for (String name : new String[]{"client_id", "redirect_uri", "scope", "response_type", "locale", "state"}) {
            if (params.get(name) != null) {
                html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escape(params.get(name))).append("\">");
            }
        }
        html.append("<label>Email address <input type=\"email\" name=\"email\" value=\"").append(escape(email)).append("\"></label>")
                .append("<label>Password <input type=\"password\" name=\"password\"></label>")
                .append("<button type=\"submit\">Continue</button></form></body></html>");
        return html.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JsonObject error(String error, String description) {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        json.addProperty("error_description", description);
        return json;
    }
}

/*
 * Part of the local server stand-in (see LocalServer): the users it knows (stubs/data/users.json)
 * and the access tokens it has issued to them. Every service that needs the signed-in user asks
 * userFor(exchange).
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Accounts {
    private static JsonArray users;
    private static final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();

    private Accounts() {
    }

    public static synchronized JsonArray users() {
        if (users == null) {
            try (Reader r = Files.newBufferedReader(LocalServer.data("users.json"), StandardCharsets.UTF_8)) {
                users = JsonParser.parseReader(r).getAsJsonArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return users;
    }

    public static JsonObject byEmail(String email) {
        for (JsonElement e : users()) {
            if (e.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Issues a new access token for the user. */
    public static String issueToken(JsonObject user) {
        String token = "at-" + UUID.randomUUID();
        tokens.put(token, user);
        return token;
    }

    public static void revoke(String token) {
        if (token != null) {
            tokens.remove(token);
        }
    }

    /** The user an issued token belongs to, or null. */
    public static JsonObject userForToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** The user of the request's Bearer token, or null. */
    public static JsonObject userFor(HttpExchange exchange) {
        return userForToken(Http.bearer(exchange));
    }
}

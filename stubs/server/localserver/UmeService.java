/*
 * Part of the local server stand-in (see LocalServer): the identity service's sign-in sheet (UME)
 * at /sentry/unified-mobile. A plain page that offers the sheet's choices as buttons; each posts
 * its message to the app through the page's Sentry.postMessage bridge, as the real sheet does.
 * The social providers and the skip choice follow the sheet's config query parameter.
 */
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

public final class UmeService implements HttpHandler {
    private static final String[] SOCIAL = {"google", "apple", "facebook", "microsoft", "line"};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        if (query.get("client_id") == null || query.get("config") == null) {
            Http.html(exchange, 400, "<html><body><p>Missing client_id or config</p></body></html>");
            return;
        }
        JsonObject config = JsonParser.parseString(query.get("config")).getAsJsonObject();
        StringBuilder page = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<script>function send(key, value) { var d = {}; d[key] = value;"
                + " Sentry.postMessage(JSON.stringify({data: d})); }</script></head>"
                + "<body onload=\"send('name', 'hello')\"><h3>Sign in or create an account</h3>");
        if (config.has("allowedSocialProviders")) {
            for (JsonElement provider : config.getAsJsonArray("allowedSocialProviders")) {
                page.append(button("provider", provider.getAsString(), "Continue with " + provider.getAsString()));
            }
        } else {
            for (String provider : SOCIAL) {
                page.append(button("provider", provider, "Continue with " + provider));
            }
        }
        page.append(button("option", "sign-in", "Sign in"));
        if (!"true".equals(query.get("dc"))) {
            page.append(button("option", "create-account", "Create an account"));
        }
        if (config.has("passkeysEnabled") && config.get("passkeysEnabled").getAsBoolean()) {
            page.append(button("option", "passkey", "Sign in with a passkey"));
        }
        if (config.has("skippable") && config.get("skippable").getAsBoolean()) {
            page.append(button("option", "skip", "Skip"));
        }
        Http.html(exchange, 200, page.append("</body></html>").toString());
    }

    private static String button(String key, String value, String label) {
        return "<p><button onclick=\"send('" + key + "', '" + value + "')\">" + label + "</button></p>";
    }
}

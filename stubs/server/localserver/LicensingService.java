/*
 * Part of the local server stand-in (see LocalServer): the licensing server's access-profile
 * service (POST /mobiles/access_profile/v3). This stand-in ALWAYS refuses: every request, whatever
 * it carries, is answered 403 with a refusal, so no licence is ever granted here. It keeps the
 * requests it was sent (their headers and bodies) so tests can see what the app sent.
 */
package localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicensingService implements HttpHandler {
    public static final String PATH = "/mobiles/access_profile/v3";

    /** One request received: its ingest-context header, its query and its body. */
    public static final class Received {
        public final String dunamisContext;
        public final String query;
        public final JsonObject body;

        Received(String dunamisContext, String query, JsonObject body) {
            this.dunamisContext = dunamisContext;
            this.query = query;
            this.body = body;
        }
    }

    public static final List<Received> received = new CopyOnWriteArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String text = Http.bodyText(exchange);
        JsonObject body;
        try {
            body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            body = new JsonObject();
        }
        received.add(new Received(exchange.getRequestHeaders().getFirst("x-dunamis-ic"),
                exchange.getRequestURI().getRawQuery(), body));
        JsonObject refusal = new JsonObject();
        refusal.addProperty("error_code", "ACCESS_DENIED");
        refusal.addProperty("message", "The licensing stand-in grants no licence.");
        Http.json(exchange, 403, refusal);
    }
}

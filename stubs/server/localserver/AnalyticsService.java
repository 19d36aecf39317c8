/*
 * Part of the local server stand-in (see LocalServer): the analytics (ETS) events endpoint the
 * SDK reports to. POST /ets/events records the event (a JSON object) it is sent; GET answers the
 * events recorded so far.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public final class AnalyticsService implements HttpHandler {
    private static final JsonArray events = new JsonArray();

    /** The events recorded so far, oldest first. */
    public static synchronized JsonArray events() {
        return events.deepCopy();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonObject event = JsonParser.parseString(Http.bodyText(exchange)).getAsJsonObject();
            synchronized (AnalyticsService.class) {
                events.add(event);
            }
            System.out.println("local server: analytics event " + event);
            Http.json(exchange, 200, new JsonObject());
        } else {
            Http.json(exchange, 200, events());
        }
    }
}

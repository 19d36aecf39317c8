/*
 * Part of the local server stand-in (see LocalServer): the plain web pages the app opens in its
 * web views (GET /pages/...): the live chat page (stubs/data/pages/chat.html) and the pages listed
 * in stubs/data/pages/pages.json (path -> [title, text]). The status subscription page takes the
 * event and product ids from its path: /pages/status-subscription/<eventId>/<productId>/.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;

public final class PagesService implements HttpHandler {
    private static final String SUBSCRIPTION = "/pages/status-subscription";

    private final JsonObject pages;

    public PagesService() throws IOException {
        try (Reader r = Files.newBufferedReader(LocalServer.data("pages/pages.json"), StandardCharsets.UTF_8)) {
            pages = JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        if (!exchange.getRequestMethod().equals("GET")) {
            Http.html(exchange, 405, page("Method not allowed", exchange.getRequestMethod()));
        } else if (path.equals("/pages/chat")) {
            Http.send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(LocalServer.data("pages/chat.html")));
        } else if (path.startsWith(SUBSCRIPTION + "/")) {
            String[] ids = path.substring(SUBSCRIPTION.length() + 1).split("/");
            if (ids.length != 2) {
                Http.html(exchange, 404, page("Not found", "An event id and a product id are needed."));
                return;
            }
            JsonArray p = pages.getAsJsonArray(SUBSCRIPTION);
            Http.html(exchange, 200, page(p.get(0).getAsString(), MessageFormat.format(p.get(1).getAsString(), ids[0], ids[1])));
        } else if (pages.has(path)) {
            JsonArray p = pages.getAsJsonArray(path);
            Http.html(exchange, 200, page(p.get(0).getAsString(), p.get(1).getAsString()));
        } else {
            Http.html(exchange, 404, page("Not found", path));
        }
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1><p>" + escape(text) + "</p></body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

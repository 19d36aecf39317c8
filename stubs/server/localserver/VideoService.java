/*
 * Part of the local server stand-in (see LocalServer): the onboarding videos Home plays
 * (GET /videos/onboarding-1.mp4 to -4.mp4), all served from stubs/data/onboarding.mp4.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;

public final class VideoService implements HttpHandler {
    public static void register(HttpServer server) {
        server.createContext("/videos/", new VideoService());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().matches("/videos/onboarding-[1-4]\\.mp4")) {
            Http.send(exchange, 200, "video/mp4", Files.readAllBytes(LocalServer.data("onboarding.mp4")));
        } else {
            Http.json(exchange, 404, OrganizationService.error("not_found"));
        }
    }
}

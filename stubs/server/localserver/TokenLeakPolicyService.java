/*
 * Part of the local server stand-in (see LocalServer): the SDK's token-leak policy service
 * (GET /v3/policy.json). It keeps the policy (first from stubs/data/tlp-policy.json) with the
 * time it last changed, answers If-Modified-Since with 304 while it is unchanged, and takes a new
 * policy by PUT, stored as sent.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class TokenLeakPolicyService implements HttpHandler {
    private String policy;
    private Instant lastModified;

    public TokenLeakPolicyService() throws IOException {
        policy = Files.readString(LocalServer.data("tlp-policy.json"), StandardCharsets.UTF_8);
        lastModified = Instant.now().minusSeconds(60).truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        switch (exchange.getRequestMethod()) {
            case "GET":
                exchange.getResponseHeaders().set("Last-Modified", httpDate(lastModified));
                Instant since = parse(exchange.getRequestHeaders().getFirst("If-Modified-Since"));
                if (since != null && !lastModified.isAfter(since)) {
                    Http.send(exchange, 304, "application/json", new byte[0]);
                } else {
                    Http.json(exchange, 200, policy);
                }
                break;
            case "PUT":
                policy = Http.bodyText(exchange);
                // Last-Modified has whole seconds: a change always moves it on by at least one.
                Instant now = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
                lastModified = now.isAfter(lastModified) ? now : lastModified.plusSeconds(1);
                Http.send(exchange, 204, "application/json", new byte[0]);
                break;
            default:
                Http.json(exchange, 405, "{\"error\":\"method_not_allowed\"}");
        }
    }

    private static String httpDate(Instant instant) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(instant, ZoneOffset.UTC));
    }

    private static Instant parse(String value) {
        if (value == null) {
            return null;
        }
        try {
            return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}

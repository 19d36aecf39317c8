/*
 * Stand-in for every server the app and its SDK talk to: one small HTTP server on the loopback
 * address only. Its port is the one in the app's setting, src/main/assets/csdk_config.json
 * ("serverUrl"). Each service is a Handler class in this package, registered in start(); the
 * server keeps its state in memory, loaded from the data files in stubs/data.
 */
package localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public final class LocalServer {
    private static LocalServer running;

    private final HttpServer server;
    private final String baseUrl;

    private LocalServer(HttpServer server, String baseUrl) {
        this.server = server;
        this.baseUrl = baseUrl;
    }

    /** The folder that holds stubs/, found from the working directory. */
    public static Path root() {
        Path p = Paths.get("").toAbsolutePath();
        while (p != null && !Files.isDirectory(p.resolve("stubs"))) {
            p = p.getParent();
        }
        if (p == null) {
            throw new IllegalStateException("stubs/ not found above " + Paths.get("").toAbsolutePath());
        }
        return p;
    }

    public static Path data(String name) {
        return root().resolve("stubs").resolve("data").resolve(name);
    }

    /** The base URL from the app's setting. */
    public static String configuredUrl() throws IOException {
        try (Reader r = Files.newBufferedReader(root().resolve("src/main/assets/csdk_config.json"), StandardCharsets.UTF_8)) {
            JsonObject config = JsonParser.parseReader(r).getAsJsonObject();
            return config.get("serverUrl").getAsString();
        }
    }

    /** Starts the server once per JVM (later calls return the running one). */
    public static synchronized LocalServer start() throws IOException {
        if (running != null) {
            return running;
        }
        String url = configuredUrl();
        URI uri = URI.create(url);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/v3/policy.json", new TokenLeakPolicyService());
        server.createContext("/ims/check/v6/token", new GuestTokenService());
        server.createContext("/ims/jump", new JumpTokenService(url));
        server.createContext("/pages/", new PagesService());
        CaseService.register(server);
        ProductService.register(server);
        server.createContext(LicensingService.PATH, new LicensingService());
        server.createContext(CommerceProfileService.PATH, new CommerceProfileService());
        server.createContext(AppStoreIntegrationService.PATH, new AppStoreIntegrationService());
        server.createContext("/ims/", new SignInService());
        server.createContext("/ets/events", new AnalyticsService());
        server.createContext("/sentry/unified-mobile", new UmeService());
        AccountDeletionService.register(server);
        running = new LocalServer(server, url);
        server.start();
        return running;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public HttpServer getHttpServer() {
        return server;
    }
}

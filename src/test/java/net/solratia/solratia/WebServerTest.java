/*
 * Checks web server features that config.yml turns on: static files and the SPA fallback, the info
 * API, error pages, static routes and redirects, maintenance, rate limiting, metrics access, the
 * WebSocket echo, the route overview, HTTP headers and paths, and routes added by
 * WebServerReadyEvent listeners. Each test writes one feature's YAML through start and checks
 * status codes, headers and bodies over HTTP.
 */
package net.solratia.solratia;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.solratia.solratia.event.WebServerReadyEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebServerTest extends PluginTest {

    @Test
    void servesTheWebFolderUnderItsContextAndTheSpaRoot() throws Exception {
        Files.createDirectories(data().resolve("Web"));
        Files.writeString(data().resolve("Web/hello.txt"), "static hello");
        // With the SPA root on, an unknown path gets the default index page that the plug-in
        // writes into Web on first enable.
        start("web-folder-context: /site\nspa-root: {enabled: true}");
        assertEquals("static hello", get("/site/hello.txt").body());
        assertTrue(get("/client/route").body().contains("Thank you for using SolraTia"));
    }

    @Test
    void apiInfoIsTheInfoMapAsJson() throws Exception {
        start("");
        String body = get("/api/info").body();
        assertTrue(body.contains("\"running\":true") && body.contains("\"port\":" + port)
                && body.contains("\"activeFeatures\":\"hide-server-version, health:/api/health\""), body);
    }

    @Test
    void customErrorPageForMissingPath() throws Exception {
        Files.createDirectories(data().resolve("Errors"));
        // A file named after the status code in Errors replaces that error response's body.
        Files.writeString(data().resolve("Errors/404.html"), "<h1>No such page</h1>");
        start("");
        var missing = get("/no/such/page");
        assertEquals(404, missing.statusCode());
        assertEquals("<h1>No such page</h1>", missing.body());
    }

    @Test
    void staticRoutesAndRedirects() throws Exception {
        start("""
                routes:
                  static: [{path: /teapot, method: POST, status: 418, content-type: text/x-tea, body: short and stout}]
                  redirects: [{from: /old, to: /new, permanent: true}]
                """);
        // The static route is bound to POST, so the request posts an empty body.
        var teapot = send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/teapot"))
                .POST(HttpRequest.BodyPublishers.noBody()));
        assertEquals(418, teapot.statusCode());
        assertEquals("text/x-tea", teapot.headers().firstValue("Content-Type").orElse(""));
        assertEquals("short and stout", teapot.body());
        var old = get("/old");
        assertEquals(301, old.statusCode());
        assertEquals("/new", old.headers().firstValue("Location").orElse(""));
    }

    @Test
    void maintenanceAnswersAllButExemptIps() throws Exception {
        // %s leaves room for one more entry inside the same flow map, so the second config only
        // adds exempt-ips.
        String maintenance = "maintenance: {enabled: true, status: 418, content-type: text/x-maintenance, message: back soon%s}";
        start(maintenance.formatted(""));
        var closed = get("/api/health");
        assertEquals(418, closed.statusCode());
        assertEquals("text/x-maintenance", closed.headers().firstValue("Content-Type").orElse(""));
        assertEquals("back soon", closed.body());
        writeConfig(maintenance.formatted(", exempt-ips: [127.0.0.1]"));
        command("solratia reload");
        assertEquals(200, get("/api/health").statusCode());
    }

    @Test
    void rateLimitAnswers429PastTheLimit() throws Exception {
        start("rate-limit: {enabled: true, requests: 3, time-unit: MINUTES}");
        // The three allowed requests fall within one minute, so the fourth exceeds the limit.
        for (int i = 0; i < 3; i++) {
            assertEquals(200, get("/api/health").statusCode());
        }
        assertEquals(429, get("/api/health").statusCode());
    }

    @Test
    void metricsNeedTheTokenOrThePermission() throws Exception {
        start("""
                metrics: {enabled: true, token: metrics-token}
                auth: {keys: [{key: reader, permissions: [solratia.metrics]}, {key: other}]}
                """);
        // The metrics token is accepted as an X-API-Key value.
        var metrics = get("/api/metrics", "X-API-Key", "metrics-token");
        assertEquals(200, metrics.statusCode());
        // Each world name must appear as a name entry in the JSON.
        for (String world : new String[] {"\"world\"", "\"world_nether\"", "\"world_the_end\""}) {
            assertTrue(metrics.body().contains("\"name\":" + world), metrics.body());
        }
        // Without credentials, or with a key lacking solratia.metrics, metrics answer 403 rather
        // than 401.
        assertEquals(403, get("/api/metrics").statusCode());
        assertEquals(403, get("/api/metrics", "X-API-Key", "other").statusCode());
        // The reader key holds solratia.metrics, so it passes without the token.
        assertEquals(200, get("/api/metrics", "X-API-Key", "reader").statusCode());
    }

    @Test
    void webSocketEchoesTextAndBinary() throws Exception {
        start("websocket: {echo: {enabled: true}}");
        // Frames arrive on the client's threads; the queue hands them to the test thread, and a
        // poll that times out returns null, failing the equals check instead of hanging.
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        WebSocket ws = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws/echo"),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        // request(1) asks for the next frame; without it no frame after the first
                        // would be delivered.
                        socket.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
                        received.add(data);
                        socket.request(1);
                        return null;
                    }
                }).join();
        // The server greets first, so the greeting is the first frame received.
        assertEquals("SolraTia echo server ready. Send a message to have it echoed back.", received.poll(10, TimeUnit.SECONDS));
        ws.sendText("ping", true).join();
        assertEquals("ping", received.poll(10, TimeUnit.SECONDS));
        ws.sendBinary(ByteBuffer.wrap(new byte[] {1, 2, 3}), true).join();
        // ByteBuffer equality compares the remaining bytes, so the echo matches a fresh wrap of 1,
        // 2, 3.
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2, 3}), received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void routeOverviewNeedsCredentials() throws Exception {
        start("""
                route-overview: {enabled: true, requires-auth: true}
                auth: {keys: [{key: admin-key}]}
                """);
        // requires-auth guards /api/routes although no protected-paths are configured.
        assertEquals(401, get("/api/routes").statusCode());
        assertEquals(200, get("/api/routes", "X-API-Key", "admin-key").statusCode());
    }

    @Test
    void httpSettingsReachJavalin() throws Exception {
        start("""
                cors: {enabled: true, allowed-origins: "https://good.example"}
                global-headers: {content-security-policy: "default-src 'self'"}
                context-path: /app
                case-insensitive-routes: true
                routes: {static: [{path: /Echo, body: took it}]}
                """);
        // The context path prefixes every route, health included, so the bare /api/health below
        // answers 404.
        var health = get("/app/api/health", "Origin", "https://good.example");
        assertEquals(200, health.statusCode());
        // The allowed origin is echoed because the request's Origin matches it.
        assertEquals("https://good.example", health.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        // X-Frame-Options is sent although the config sets only the CSP header; its value is
        // compared case-insensitively.
        assertEquals("deny", health.headers().firstValue("X-Frame-Options").orElse("").toLowerCase());
        assertEquals("default-src 'self'", health.headers().firstValue("Content-Security-Policy").orElse(""));
        assertEquals(404, get("/api/health").statusCode());
        // Case-insensitive routing lets /ECHO match the route defined as /Echo.
        assertEquals("took it", get("/app/ECHO").body());
    }

    @Test
    void readyEventListenersAddRoutes() throws Exception {
        start("");
        // Registered after the first start, the listener only sees the reload's ready event, so
        // /ready exists only after the reload.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onReady(WebServerReadyEvent event) {
                event.getJavalin().unsafe.routes.get("/ready", ctx -> ctx.result("added by a listener"));
            }
        }, SolraTia.getInstance());
        command("solratia reload");
        assertEquals("added by a listener", get("/ready").body());
    }
}

/*
 * Adds an optional WebSocket echo endpoint to a Javalin config, sending each text or binary
 * message back to its sender. A counter shared by all instances tracks open echo sessions.
 * register must run while the server is being configured.
 */
package net.solratia.solratia.web;

import io.javalin.config.JavalinConfig;
import io.javalin.websocket.WsConfig;
import io.javalin.websocket.WsMessageContext;

import java.util.concurrent.atomic.AtomicInteger;

import net.solratia.solratia.SolraTia;
import net.solratia.solratia.config.WebServerConfig;

public final class WebSocketEndpoints {

    /**
     * Static, so every instance updates the same value: it goes up on connect and down on close,
     * counting the echo sessions open right now.
     */
    private static final AtomicInteger CONNECTED = new AtomicInteger();

    private final SolraTia plugin;

    public WebSocketEndpoints(SolraTia plugin) {
        this.plugin = plugin;
    }

    public void register(JavalinConfig config, WebServerConfig cfg) {
        WebServerConfig.WebsocketSettings ws = cfg.getWebsocket();
        // Missing settings or echo switched off leave the routes untouched and log nothing.
        if (ws == null || !ws.echoEnabled()) return;
        config.routes.ws(ws.echoPath(), this::configureEcho);
        plugin.getLogger().info("WebSocket echo endpoint enabled at " + ws.echoPath());
    }

    private void configureEcho(WsConfig wsConfig) {
        wsConfig.onConnect(ctx -> {
            CONNECTED.incrementAndGet();
            ctx.send("SolraTia echo server ready. Send a message to have it echoed back.");
        });
        wsConfig.onMessage(EchoSupport::echo);
        wsConfig.onBinaryMessage(ctx -> ctx.send(ctx.data()));
        wsConfig.onClose(ctx -> CONNECTED.decrementAndGet());
        // Errors are only logged, and only when an exception is present; the counter is left
        // alone.
        wsConfig.onError(ctx -> {
            if (ctx.error() != null) {
                plugin.getLogger().warning("WebSocket echo error: " + ctx.error().getMessage());
            }
        });
    }

    public static int connectedClients() {
        return CONNECTED.get();
    }

    static final class EchoSupport {
        private EchoSupport() { }
        static void echo(WsMessageContext ctx) { ctx.send(ctx.message()); }
    }
}

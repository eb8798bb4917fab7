package net.solratia.solratia.event;

import io.javalin.Javalin;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after the embedded web server has started.
 *
 * <p>SolraTia raises this event on the Bukkit main thread once a {@link Javalin}
 * instance has been created and started. Third party plugins (APIs, dashboards,
 * etc.) can listen to this event and add their own routes directly to the
 * supplied Javalin instance.</p>
 *
 * <pre>{@code
 * @EventHandler
 * public void onWebServerReady(WebServerReadyEvent event) {
 *     Javalin javalin = event.getJavalin();
 *     javalin.unsafe.routes.get("/my-api/status", ctx -> ctx.result("Hello from MyAPIPlugin"));
 * }
 * }</pre>
 */
public class WebServerReadyEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Javalin javalin;

    public WebServerReadyEvent(Javalin javalin) {
        super(false);
        this.javalin = javalin;
    }

    /**
     * The Javalin instance now serving requests.
     */
    public Javalin getJavalin() {
        return javalin;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

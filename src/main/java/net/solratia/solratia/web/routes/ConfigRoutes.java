/*
 * Turns the route lists of a WebServerConfig into Javalin handlers on a JavalinConfig. register
 * reads the route settings and hands static responses, redirects and proxies to three helpers in
 * that order, and each helper skips a null list. Every helper registers through registerForMethod,
 * which maps a method name to the matching config.routes call. Each proxy rule builds one
 * ProxyForwarder that all of its registrations share, and the plugin supplies the logger.
 */
package net.solratia.solratia.web.routes;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Handler;
import io.javalin.http.HttpStatus;

import java.util.List;

import net.solratia.solratia.SolraTia;
import net.solratia.solratia.config.WebServerConfig;

/**
 * Registers YAML-driven {@code static}, {@code redirects}, and {@code proxy}
 * routes from a resolved {@link WebServerConfig}.
 */
public final class ConfigRoutes {

    /**
     * Each proxy path is registered for these methods only, so this class adds no proxy handler
     * for any other method.
     */
    private static final List<String> PROXY_METHODS = List.of(
            "GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS"
    );

    private final SolraTia plugin;

    public ConfigRoutes(SolraTia plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers all static routes, redirects, and proxies declared under
     * {@code webserver.routes} in the config.
     */
    public void register(JavalinConfig config, WebServerConfig cfg) {
        WebServerConfig.RouteSettings routes = cfg.getRoutes();
        // If there is no routes section, nothing is registered and the method returns without
        // error.
        if (routes == null) {
            return;
        }
        registerStaticRoutes(config, routes.staticRoutes());
        registerRedirects(config, routes.redirects());
        registerProxies(config, routes.proxies());
    }

    private void registerStaticRoutes(JavalinConfig config,
                                      List<WebServerConfig.StaticRouteDef> staticRoutes) {
        if (staticRoutes == null) return;
        for (WebServerConfig.StaticRouteDef route : staticRoutes) {
            // The handler closes over the route record, so every request gets the same configured
            // status, body and content type; a null or blank content type leaves Javalin's default
            // in place.
            Handler handler = ctx -> {
                if (route.contentType() != null && !route.contentType().isBlank()) {
                    ctx.contentType(route.contentType());
                }
                ctx.status(route.status()).result(route.body());
            };
            registerForMethod(config, route.method(), route.path(), handler);
        }
    }

    private void registerRedirects(JavalinConfig config,
                                   List<WebServerConfig.RedirectDef> redirects) {
        if (redirects == null) return;
        for (WebServerConfig.RedirectDef redirect : redirects) {
            // A true permanent flag sends 301 Moved Permanently; otherwise the redirect is 302
            // Found.
            Handler handler = ctx -> ctx.redirect(
                    redirect.to(),
                    redirect.permanent() ? HttpStatus.MOVED_PERMANENTLY : HttpStatus.FOUND
            );
            // Redirects are registered for GET and HEAD only.
            registerForMethod(config, "GET", redirect.from(), handler);
            registerForMethod(config, "HEAD", redirect.from(), handler);
        }
    }

    private void registerProxies(JavalinConfig config,
                                 List<WebServerConfig.ProxyDef> proxies) {
        if (proxies == null) return;
        for (WebServerConfig.ProxyDef proxy : proxies) {
            // One forwarder is built per rule and shared by every method and both paths below, so
            // its HttpClient is created once per rule rather than per registration.
            ProxyForwarder forwarder = new ProxyForwarder(
                    plugin,
                    proxy.target(),
                    proxy.timeoutMillis(),
                    proxy.stripPrefix(),
                    proxy.path()
            );
            for (String method : PROXY_METHODS) {
                // Exact path
                registerForMethod(config, method, proxy.path(), forwarder::handle);
                // Wildcard subtree (so /api/foo is matched by /api)
                String wildcard = proxy.path().endsWith("/")
                        ? proxy.path() + "*"
                        : proxy.path() + "/*";
                registerForMethod(config, method, wildcard, forwarder::handle);
            }
            plugin.getLogger().info("Proxy rule: " + proxy.path()
                    + " -> " + proxy.target()
                    + (proxy.stripPrefix() ? " (strip-prefix)" : ""));
        }
    }

    private void registerForMethod(JavalinConfig config, String method, String path, Handler handler) {
        // A null or blank method falls back to GET; any other value is trimmed and upper-cased, so
        // " post " maps to POST.
        String m = (method == null || method.isBlank()) ? "GET" : method.trim().toUpperCase();
        switch (m) {
            case "GET" -> config.routes.get(path, handler);
            case "POST" -> config.routes.post(path, handler);
            case "PUT" -> config.routes.put(path, handler);
            case "PATCH" -> config.routes.patch(path, handler);
            case "DELETE" -> config.routes.delete(path, handler);
            case "HEAD" -> config.routes.head(path, handler);
            case "OPTIONS" -> config.routes.options(path, handler);
            // An unrecognized method such as "TRACE" is registered as GET rather than rejected.
            default -> config.routes.get(path, handler);
        }
    }
}

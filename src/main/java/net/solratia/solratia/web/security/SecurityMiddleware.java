/*
 * Installs one rate-limit plugin, when enabled, and one before-filter on every path that checks a
 * request in a fixed order: path length, IP filter, maintenance mode, rate limit, then
 * authentication. Every step reads the client IP from the shared ClientIpResolver, which memoizes
 * it per request, so all checks and log lines see the same address. A rejecting step writes its
 * status, skips the remaining handlers and returns true. Authentication instead rejects by
 * throwing a 401 HttpResponseException.
 */
package net.solratia.solratia.web.security;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;
import io.javalin.http.HttpResponseException;
import io.javalin.plugin.bundled.RateLimitPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.solratia.solratia.SolraTia;
import net.solratia.solratia.config.WebServerConfig;

/**
 * Registers the security filters and features onto the Javalin config.
 */
public final class SecurityMiddleware {

    private final SolraTia plugin;
    private final ClientIpResolver ipResolver;
    private final ConfigPermissionService authService;

    /**
     * Paths longer than this many characters get a 414 before the IP filter or any other check
     * runs.
     */
    private static final int MAX_PATH_LENGTH = 4096;

    public SecurityMiddleware(SolraTia plugin, ClientIpResolver ipResolver, ConfigPermissionService authService) {
        this.plugin = plugin;
        this.ipResolver = ipResolver;
        this.authService = authService;
    }

    /**
     * Install rate limiting and the per-request filter chain
     */
    public void register(final JavalinConfig config, final WebServerConfig cfg) {
        // The plugin must be registered at config time because applyRateLimit looks it up per
        // request with ctx.with. Both methods share the same enabled check, so that lookup only
        // happens when the plugin exists.
        registerRateLimit(config, cfg);

        config.routes.before("*", ctx -> {
            // URI length cap (reject oversized paths before any parsing)
            if (ctx.path().length() > MAX_PATH_LENGTH) {
                plugin.getLogger().warning("Rejected oversized request path from " + ipResolver.clientIp(ctx));
                ctx.status(414).result("URI Too Long");
                ctx.skipRemainingHandlers();
                return;
            }

            // Because of this order, a blocked IP is refused even during maintenance. Maintenance
            // responses are never rate-limited or auth-checked.
            if (applyIpFilter(ctx, cfg)) return;
            if (applyMaintenance(ctx, cfg)) return;
            applyRateLimit(ctx, cfg);
            applyAuth(ctx, cfg);
        });
    }

    private boolean applyIpFilter(final Context ctx, final WebServerConfig cfg) {
        final WebServerConfig.IpFilterSettings ip = cfg.getIpFilter();

        if (ip == null || !ip.enabled()) {
            return false;
        }

        String clientIp = ipResolver.clientIp(ctx);

        // In allowlist mode a client must match an entry. An empty or null allowlist makes
        // matchesAny false, which blocks everyone. In blacklist mode only matching clients are
        // blocked.
        if (ip.isAllowlist()) {
            if (!IpMatcher.matchesAny(clientIp, ip.allowlist())) {
                plugin.getLogger().info("IP filter: blocked " + clientIp + " (not on allowlist)");
                return reject(ctx, 403, "Forbidden");
            }
        } else {
            if (IpMatcher.matchesAny(clientIp, ip.blacklist())) {
                plugin.getLogger().info("IP filter: blocked " + clientIp + " (on blacklist)");
                return reject(ctx, 403, "Forbidden");
            }
        }
        return false;
    }

    // ── Maintenance ──────────────────────────────────────────────────────────

    private boolean applyMaintenance(final Context ctx, final WebServerConfig cfg) {
        final WebServerConfig.MaintenanceSettings m = cfg.getMaintenance();

        if (m == null || !m.enabled()) {
            return false;
        }

        // Exempt IPs fall through to rate limiting and authentication like normal traffic.
        if (IpMatcher.matchesAny(ipResolver.clientIp(ctx), m.exemptIps())) {
            return false; // exempt
        }

        // The content type is only overridden when a non-blank value is configured; otherwise the
        // response keeps its default.
        if (m.contentType() != null && !m.contentType().isBlank()) {
            ctx.contentType(m.contentType());
        }

        ctx.status(m.status()).result(m.message());
        ctx.skipRemainingHandlers();
        return true;
    }

    private void registerRateLimit(final JavalinConfig config, final WebServerConfig cfg) {
        final WebServerConfig.RateLimitSettings rl = cfg.getRateLimit();

        if (rl == null || !rl.enabled()) {
            return;
        }

        // Keying on the resolved client IP gives each client behind a trusted proxy its own bucket
        // instead of one shared by the proxy address.
        config.registerPlugin(new RateLimitPlugin(rlConfig -> rlConfig.setKeyFunction(ctx -> ipResolver.clientIp(ctx))));
    }

    private void applyRateLimit(final Context ctx, final WebServerConfig cfg) {
        final WebServerConfig.RateLimitSettings rl = cfg.getRateLimit();

        if (rl == null || !rl.enabled()) {
            return;
        }

        List<String> errors = new ArrayList<>();
        // The time unit is parsed from config on every request, so each call uses the current
        // configured value.
        TimeUnit unit = WebServerConfig.parseTimeUnit(rl.timeUnit(), "webserver.rate-limit.time-unit", errors);

        ctx.with(RateLimitPlugin.class).requestPerTimeUnit(rl.requests(), unit);
    }

    // ── Auth ─────────────────────────────────────────────────────────────────

    private void applyAuth(final Context ctx, final WebServerConfig cfg) {
        final WebServerConfig.AuthSettings auth = cfg.getAuth();

        if (auth == null || !auth.enabled()) {
            return;
        }

        if (auth.protectedPaths() == null || auth.protectedPaths().isEmpty()) {
            return;
        }

        String path = ctx.path();
        boolean protectedPath = false;

        // The first non-blank prefix that matches marks the path protected. Paths matching no
        // prefix stay public even with auth enabled.
        for (String prefix : auth.protectedPaths()) {
            if (prefix != null && !prefix.isBlank() && matchesPrefix(path, prefix.trim())) {
                protectedPath = true;
                break;
            }
        }

        if (!protectedPath) {
            return;
        }

        if (authService.isAuthenticated(ctx)) {
            return; // authenticated
        }

        // The Basic challenge is only advertised when Basic auth is configured; API-key-only
        // setups send a bare 401.
        if (auth.basicEnabled()) {
            ctx.header("WWW-Authenticate", "Basic realm=\"SolraTia\", charset=\"UTF-8\"");
        }

        plugin.getLogger().info("Auth: rejected request to " + path + " from " + ipResolver.clientIp(ctx));

        throw new HttpResponseException(401, "Unauthorized");
    }

    /** True if {@code path} equals {@code prefix} or starts with {@code prefix + "/"}. */
    private static boolean matchesPrefix(String path, String prefix) {
        // A trailing slash is dropped first, so prefix "/api/" becomes "/api". That matches "/api"
        // and "/api/x" but not "/apix".
        String p = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
        return path.equals(p) || path.startsWith(p + "/");
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static boolean reject(final Context ctx, final int status, final String message) {
        ctx.status(status).result(message);
        ctx.skipRemainingHandlers();
        return true;
    }
}

/*
 * Serves live server statistics as JSON on the embedded Javalin server, but only when metrics are
 * enabled in the configuration. register attaches a GET handler. Each request first passes
 * isAuthorized, which tries the permission and then, if allowed, a token taken from a header or
 * the query string. collectMetrics then schedules buildMetrics on the Bukkit main thread and
 * blocks the request thread for up to two seconds waiting for it. On timeout or failure, a reduced
 * map is built directly on the request thread instead; every map is a LinkedHashMap, so JSON keys
 * keep insertion order.
 */
package net.solratia.solratia.web;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.solratia.solratia.SolraTia;
import net.solratia.solratia.config.WebServerConfig;
import net.solratia.solratia.web.security.WebPermissions;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Serves the metrics endpoint, exposing live server statistics.
 *
 * <p>Access is granted with the {@code solratia.metrics} permission or, when
 * the metrics settings are protected, with the configured metrics token.</p>
 *
 * <p>Bukkit APIs are not thread safe, so the data is collected on the server's
 * main thread and returned via a short-lived {@link CompletableFuture}.</p>
 */
public final class MetricsEndpoint {

    /**
     * Used as the owner of scheduled tasks and as the source of the plugin version and the web
     * server uptime.
     */
    private final SolraTia plugin;

    public MetricsEndpoint(SolraTia plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers the metrics route at the configured path if metrics are enabled.
     */
    public void register(JavalinConfig config, WebServerConfig cfg) {
        WebServerConfig.MetricsSettings metrics = cfg.getMetrics();
        // A missing or disabled metrics section registers no route at all, so the path then
        // behaves like any unknown route.
        if (metrics == null || !metrics.enabled()) {
            return;
        }

        config.routes.get(metrics.path(), ctx -> {
            if (!isAuthorized(ctx, cfg, metrics)) {
                ctx.status(403)
                        .result("Forbidden: metrics access requires the 'solratia.metrics' permission.");
                return;
            }
            ctx.json(collectMetrics());
        });
    }

    /**
     * Returns true if the request is authorized to read metrics.
     *
     * <p>Granted when the request has the {@code solratia.metrics} permission,
     * or, when metrics are configured as protected, when the presented token
     * matches the metrics token.</p>
     */
    private boolean isAuthorized(Context ctx, WebServerConfig cfg, WebServerConfig.MetricsSettings metrics) {
        // The permission is checked first, so the token is consulted only when the permission is
        // absent and metrics are protected.
        if (WebPermissions.hasPermission(ctx, "solratia.metrics")) {
            return true;
        }

        // Otherwise fall back to a token check.
        if (metrics.isProtected()) {
            String presented = presentedToken(ctx, cfg);
            // The comparison is exact and case-sensitive; an absent presented token, or a null
            // configured token, always yields false.
            return presented != null && presented.equals(metrics.token());
        }

        return false;
    }

    /**
     * Extracts the API key token from the request header or query, if any.
     */
    private String presentedToken(Context ctx, WebServerConfig cfg) {
        // This default header name is kept when auth settings are missing or their header name is
        // null or blank.
        String headerName = "X-API-Key";
        WebServerConfig.AuthSettings auth = cfg.getAuth();
        if (auth != null && auth.apiKeyHeader() != null && !auth.apiKeyHeader().isBlank()) {
            headerName = auth.apiKeyHeader();
        }

        String header = ctx.header(headerName);
        // The header wins over the query parameter; both are trimmed and blank values count as
        // absent, so a header of "  abc " presents "abc".
        if (header != null && !header.isBlank()) {
            return header.trim();
        }

        String query = ctx.queryParam("api-key");
        if (query != null && !query.isBlank()) {
            return query.trim();
        }

        return null;
    }

    /**
     * Collects metrics on the server's main thread and waits (briefly) for the result.
     */
    private Map<String, Object> collectMetrics() {
        CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();

        try {
            // The task runs on a later tick of the main thread; catching Throwable makes sure the
            // future is completed even if a builder throws.
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    future.complete(buildMetrics());
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });
            // This blocks the Javalin request thread; if the main thread is busy for over two
            // seconds the timeout branch answers, and the scheduled task may still finish later
            // unobserved.
            return future.get(2, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return buildMinimalMetrics("Timed out waiting for the main thread.");
        } catch (Exception e) {
            // This covers a builder failure wrapped by the future, as well as interruption; a null
            // message is replaced by default text in buildMinimalMetrics.
            return buildMinimalMetrics(e.getMessage());
        }
    }

    private Map<String, Object> buildMetrics() {
        Map<String, Object> root = new LinkedHashMap<>();

        // The order of these puts fixes the key order of the JSON response.
        root.put("server", buildServerInfo());
        root.put("tps", buildTps());
        root.put("tickTimesMs", buildTickTimes());
        root.put("players", buildPlayers());
        root.put("memory", buildMemory());
        root.put("runtime", buildRuntime());
        root.put("worlds", buildWorlds());
        root.put("solratia", buildSolraTiaInfo());

        return root;
    }

    private Map<String, Object> buildServerInfo() {
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("name", Bukkit.getName());
        server.put("version", Bukkit.getVersion());
        server.put("bukkitVersion", Bukkit.getBukkitVersion());
        server.put("onlineMode", Bukkit.getOnlineMode());
        return server;
    }

    private Map<String, Object> buildTps() {
        Map<String, Object> tps = new LinkedHashMap<>();
        try {
            // Paper-only API; guarded so other servers degrade gracefully.
            double[] values = Bukkit.getTPS();
            if (values != null) {
                // Missing entries are reported as -1.0, so [19.987, 20.0] gives 1m 19.99, 5m 20.0
                // and 15m -1.0.
                tps.put("1m", round(values.length > 0 ? values[0] : -1));
                tps.put("5m", round(values.length > 1 ? values[1] : -1));
                tps.put("15m", round(values.length > 2 ? values[2] : -1));
            }
        } catch (NoSuchMethodError ignored) {
            tps.put("error", "TPS is not supported on this server implementation.");
        }
        return tps;
    }

    private Map<String, Object> buildTickTimes() {
        Map<String, Object> tickTimes = new LinkedHashMap<>();
        try {
            // Reported in nanoseconds; guarded so other servers degrade gracefully.
            long[] times = Bukkit.getTickTimes();
            // An empty or null array leaves the map empty, which avoids dividing by zero below.
            if (times != null && times.length > 0) {
                double sum = 0;
                long max = Long.MIN_VALUE;
                long min = Long.MAX_VALUE;
                for (long t : times) {
                    // The sum is kept in milliseconds while min and max stay in raw nanoseconds
                    // and are converted once; samples of 50,000,000 and 30,000,000 ns give average
                    // 40.0, min 30.0 and max 50.0.
                    double ms = t / 1_000_000.0;
                    sum += ms;
                    if (t > max) max = t;
                    if (t < min) min = t;
                }
                tickTimes.put("averageMs", round(sum / times.length));
                tickTimes.put("minMs", round(min / 1_000_000.0));
                tickTimes.put("maxMs", round(max / 1_000_000.0));
                tickTimes.put("samples", times.length);
            }
        } catch (NoSuchMethodError ignored) {
            tickTimes.put("error", "Tick times are not supported on this server implementation.");
        }
        return tickTimes;
    }

    private Map<String, Object> buildPlayers() {
        Map<String, Object> players = new LinkedHashMap<>();
        players.put("online", Bukkit.getOnlinePlayers().size());
        players.put("max", Bukkit.getMaxPlayers());
        return players;
    }

    private Map<String, Object> buildMemory() {
        Map<String, Object> memory = new LinkedHashMap<>();
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        // Used memory is measured within the currently allocated heap, but the percentage below is
        // taken against the maximum heap.
        long used = total - free;

        final double MB = 1024.0 * 1024.0;
        memory.put("usedMb", round(used / MB));
        memory.put("freeMb", round(free / MB));
        memory.put("totalMb", round(total / MB));
        memory.put("maxMb", round(max / MB));
        // The guard avoids dividing by zero; for example 512 MB used of a 2048 MB max gives 25.0.
        memory.put("usedPercent", max > 0 ? round(used * 100.0 / max) : 0.0);
        return memory;
    }

    private Map<String, Object> buildRuntime() {
        Map<String, Object> runtime = new LinkedHashMap<>();
        // The JVM uptime in milliseconds is truncated to whole seconds by integer division.
        runtime.put("uptimeSeconds", ManagementFactory.getRuntimeMXBean().getUptime() / 1000L);
        runtime.put("availableProcessors", Runtime.getRuntime().availableProcessors());
        runtime.put("javaVersion", System.getProperty("java.version"));
        return runtime;
    }

    private List<Map<String, Object>> buildWorlds() {
        List<Map<String, Object>> worlds = new ArrayList<>();
        // Each loaded world produces one entry, so a server with three worlds yields a
        // three-element array.
        for (World world : Bukkit.getWorlds()) {
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("name", world.getName());
            w.put("environment", world.getEnvironment().name());
            w.put("players", world.getPlayers().size());
            w.put("entities", world.getEntities().size());
            w.put("loadedChunks", world.getChunkCount());
            w.put("tileEntities", world.getTileEntityCount());
            w.put("difficulty", world.getDifficulty().name());
            worlds.add(w);
        }
        return worlds;
    }

    private Map<String, Object> buildSolraTiaInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("version", plugin.getDescription().getVersion());
        // This uptime comes from the web server manager and is distinct from the JVM uptime
        // reported under runtime.
        info.put("uptimeSeconds", plugin.getWebServerManager().getUptimeMillis() / 1000L);
        return info;
    }

    private Map<String, Object> buildMinimalMetrics(String error) {
        Map<String, Object> root = new LinkedHashMap<>();
        // This map omits TPS, tick times, worlds and plugin info, keeping only sections read
        // without the scheduler.
        root.put("server", buildServerInfo());
        root.put("players", buildPlayers());
        root.put("memory", buildMemory());
        root.put("runtime", buildRuntime());
        root.put("error", error != null ? error : "Failed to collect metrics.");
        return root;
    }

    private static double round(double value) {
        // Rounds to two decimals, with halves rounded up: 19.987 becomes 1998.7, then 1999, then
        // 19.99.
        return Math.round(value * 100.0) / 100.0;
    }
}

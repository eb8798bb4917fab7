/*
 * Turns the plugin's YAML configuration into one immutable-style WebServerConfig snapshot that the
 * rest of the plugin reads through getConfig. load and reload both re-read the file from disk and
 * funnel into read, which pulls every key with a hard-coded default, delegates nested sections to
 * the section readers, and then logs the snapshot's own validation messages. The section readers
 * lean on a few small helpers that turn loosely typed YAML lists and maps into trimmed strings,
 * integers and typed records. The only shared state is the config field, which is replaced as a
 * whole on each successful read, so getConfig returns null until load has run once.
 */
package net.solratia.solratia.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.solratia.solratia.SolraTia;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/** Loads, validates, and exposes {@code config.yml} as a {@link WebServerConfig} POJO. */
public class ConfigManager {
    /**
     * Owning plugin, used for its FileConfiguration, its reload hooks and its logger.
     */
    private final SolraTia plugin;
    /**
     * Latest parsed snapshot; stays at its previous value when parsing throws, because the
     * assignment only happens after the constructor call returns.
     */
    private WebServerConfig config;

    public ConfigManager(SolraTia plugin) {
        this.plugin = plugin;
    }

    /**
     * Startup entry point: must run before anything calls getConfig.
     */
    public void load() {
        // Bukkit copies the bundled config.yml to the data folder only when the file does not
        // exist yet, so user edits are kept.
        plugin.saveDefaultConfig();
        // Forces a fresh read from disk so the cached FileConfiguration matches the file just
        // written or already present.
        plugin.reloadConfig();
        read();
        plugin.getLogger().info("Configuration loaded successfully.");
    }

    /**
     * Same as load without writing the default file, so a deleted config.yml is not regenerated
     * here; Bukkit then falls back to the bundled defaults plus the getter defaults below.
     */
    public void reload() {
        plugin.reloadConfig();
        read();
    }

    /**
     * Each getter supplies its own default, so a missing key never throws; only values of an
     * unexpected shape or exceptions raised by the helpers or the WebServerConfig constructor
     * reach the catch block.
     */
    private void read() {
        try {
        FileConfiguration c = plugin.getConfig();
        this.config = new WebServerConfig(
                c.getString("webserver.host", "0.0.0.0"),
                c.getInt("webserver.port", 8080),
                c.getBoolean("webserver.auto-start", true),
                c.getBoolean("webserver.log-requests", false),
                c.getBoolean("webserver.cors.enabled", false),
                c.getString("webserver.cors.allowed-origins", "*"),
                c.getBoolean("webserver.serve-web-folder", true),
                c.getString("webserver.web-folder-context", "/"),
                c.getBoolean("webserver.load-web-plugins", true),
                c.getString("webserver.web-plugins-folder", "WebPlugins"),
                c.getBoolean("webserver.custom-error-pages.enabled", true),
                c.getString("webserver.custom-error-pages.folder", "Errors"),
                c.getBoolean("webserver.ssl.enabled", false),
                c.getInt("webserver.ssl.port", 8443),
                c.getString("webserver.ssl.keystore", "keystore.pfx"),
                c.getString("webserver.ssl.password", "changeit"),
                c.getString("webserver.ssl.keystore-type", "PKCS12"),
                c.getString("webserver.ssl.provider", "selfsigned"),
                c.getString("webserver.ssl.domain", "example.com"),
                c.getString("webserver.ssl.email", "admin@example.com"),
                c.getBoolean("webserver.ssl.letsencrypt.staging", true),
                c.getInt("webserver.ssl.challenge-port", 80),
                c.getBoolean("webserver.ssl.auto-generate", true),
                c.getString("webserver.ssl.common-name", "localhost"),
                c.getInt("webserver.ssl.validity-days", 365),
                c.getString("webserver.context-path", ""),
                c.getBoolean("webserver.ignore-trailing-slashes", false),
                c.getBoolean("webserver.treat-multiple-slashes-as-slash", false),
                c.getBoolean("webserver.case-insensitive-routes", false),
                c.getBoolean("webserver.prefer-405-over-404", false),
                parseSize(c.getString("webserver.max-request-size", "1MB")),
                c.getInt("webserver.async-timeout", 30000),
                c.getBoolean("webserver.generate-etags", false),
                c.getBoolean("webserver.strict-content-types", false),
                c.getString("webserver.compression", "gzip"),
                c.getInt("webserver.timeout-status", 408),
                c.getInt("webserver.client-abort-status", 499),
                c.getBoolean("webserver.spa-root.enabled", false),
                c.getString("webserver.spa-root.html-file", "index.html"),
                c.getBoolean("webserver.global-headers.enabled", true),
                c.getBoolean("webserver.global-headers.hsts-enabled", true),
                c.getInt("webserver.global-headers.hsts-max-age", 31536000),
                c.getString("webserver.global-headers.x-frame-options", "DENY"),
                c.getBoolean("webserver.global-headers.x-content-type-options", true),
                c.getString("webserver.global-headers.content-security-policy", ""),
                readIpFilter(c),
                readMaintenance(c),
                readReverseProxy(c),
                readRateLimit(c),
                readAuth(c),
                readRoutes(c),
                readMetrics(c),
                readWebsocket(c),
                readGracefulShutdown(c),
                readRouteOverview(c),
                readThreadPool(c),
                c.getBoolean("webserver.use-virtual-threads", false),
                c.getBoolean("webserver.hide-server-version", true),
                readWebFolderSettings(c));
        // Validation problems are only logged as warnings; the snapshot has already been stored
        // and stays in use even when it reports errors.
        List<String> validationErrors = config.validate();
        for (String error : validationErrors) {
            plugin.getLogger().warning("Config validation: " + error);
        }
        } catch (Exception e) {
            // The exception is rethrown after logging, so the caller of load or reload sees the
            // failure instead of silently running on old values.
            plugin.getLogger().severe("Failed to parse config.yml: " + e.getMessage());
            plugin.getLogger().severe("Delete config.yml and reload to regenerate defaults.");
            throw e;
        }
    }

    /**
     * Parse a human-size string like "10MB" into bytes.
     */
    private long parseSize(String size) {
        // Blank or absent input means one mebibyte, the same fallback used for unparsable text.
        if (size == null || size.isBlank()) {
            return 1024L * 1024L;
        }
        // Uppercasing makes suffixes case-insensitive, so "512 kb" becomes "512 KB", the suffix is
        // cut, "512" is trimmed and parsed, giving 512 * 1024 = 524288 bytes.
        String s = size.trim().toUpperCase();
        try {
            // Units are binary: "10MB" gives 10 * 1024 * 1024 = 10485760 bytes.
            if (s.endsWith("GB")) {
                return Long.parseLong(s.substring(0, s.length() - 2).trim()) * 1024L * 1024L * 1024L;
            }
            if (s.endsWith("MB")) {
                return Long.parseLong(s.substring(0, s.length() - 2).trim()) * 1024L * 1024L;
            }
            if (s.endsWith("KB")) {
                return Long.parseLong(s.substring(0, s.length() - 2).trim()) * 1024L;
            }
            // No recognised suffix means the text is taken as a plain byte count, e.g. "2048"
            // gives 2048.
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            // Decimal values such as "1.5MB" fail Long.parseLong and land here, returning 1048576.
            plugin.getLogger().warning("Invalid max-request-size value: " + size + " (defaulting to 1MB)");
            return 1024L * 1024L;
        }
    }

    // --- Section readers ---

    private WebServerConfig.IpFilterSettings readIpFilter(FileConfiguration c) {
        boolean enabled = c.getBoolean("webserver.ip-filter.enabled", false);
        String mode = c.getString("webserver.ip-filter.mode", "blacklist");
        // Both address lists are read even when filtering is disabled or the mode selects only one
        // of them.
        List<String> allowlist = stringList(c, "webserver.ip-filter.allowlist");
        List<String> blacklist = stringList(c, "webserver.ip-filter.blacklist");
        return new WebServerConfig.IpFilterSettings(enabled, mode, allowlist, blacklist);
    }

    private WebServerConfig.MaintenanceSettings readMaintenance(FileConfiguration c) {
        boolean enabled = c.getBoolean("webserver.maintenance.enabled", false);
        String message = c.getString("webserver.maintenance.message",
                "The server is currently under maintenance. Please try again later.");
        int status = c.getInt("webserver.maintenance.status", 503);
        String contentType = c.getString("webserver.maintenance.content-type", "text/plain");
        List<String> exemptIps = stringList(c, "webserver.maintenance.exempt-ips");
        return new WebServerConfig.MaintenanceSettings(enabled, message, status, contentType, exemptIps);
    }

    private WebServerConfig.ReverseProxySettings readReverseProxy(FileConfiguration c) {
        boolean enabled = c.getBoolean("webserver.reverse-proxy.enabled", false);
        List<String> trustedProxies = stringList(c, "webserver.reverse-proxy.trusted-proxies");
        return new WebServerConfig.ReverseProxySettings(enabled, trustedProxies);
    }

    private WebServerConfig.RateLimitSettings readRateLimit(FileConfiguration c) {
        boolean enabled = c.getBoolean("webserver.rate-limit.enabled", false);
        int requests = c.getInt("webserver.rate-limit.requests", 100);
        String timeUnit = c.getString("webserver.rate-limit.time-unit", "MINUTES");
        return new WebServerConfig.RateLimitSettings(enabled, requests, timeUnit);
    }

    private WebServerConfig.AuthSettings readAuth(FileConfiguration c) {
        boolean enabled = c.getBoolean("webserver.auth.enabled", false);
        String apiKeyHeader = c.getString("webserver.auth.api-key-header", "X-API-Key");
        boolean basicEnabled = c.getBoolean("webserver.auth.basic.enabled", false);
        String basicUsername = c.getString("webserver.auth.basic.username", "admin");
        String basicPassword = c.getString("webserver.auth.basic.password", "changeit");
        List<String> protectedPaths = stringList(c, "webserver.auth.protected-paths");

        List<WebServerConfig.ApiKey> keys = new ArrayList<>();
        // Each entry of the keys list is a YAML map; non-map entries are dropped by mapList before
        // reaching this loop.
        for (Map<?, ?> raw : mapList(c, "webserver.auth.keys")) {
            Object rawKey = raw.get("key");
            String key = rawKey == null ? "" : String.valueOf(rawKey).trim();
            // Blank keys and the two literal sample values from the default file are skipped, so
            // an untouched default config yields an empty key list.
            if (key.isEmpty() || "change-me".equals(key) || "your-secret-key".equals(key)) {
                continue; // skip placeholder / blank entries
            }
            // A missing or non-list permissions value gives the key an empty permission list.
            keys.add(new WebServerConfig.ApiKey(key, stringListOf(raw.get("permissions"))));
        }

        return new WebServerConfig.AuthSettings(enabled, apiKeyHeader, keys, basicEnabled,
                basicUsername, basicPassword, protectedPaths);
    }

    private WebServerConfig.RouteSettings readRoutes(FileConfiguration c) {
        List<WebServerConfig.StaticRouteDef> staticRoutes = new ArrayList<>();
        for (Map<?, ?> raw : mapList(c, "webserver.routes.static")) {
            // String.valueOf turns a missing path into the text "null", which fails the slash
            // check below and drops the entry.
            String path = String.valueOf(raw.get("path"));
            if (!path.startsWith("/")) continue; // reject paths not starting with /
            // Method is uppercased so "post" and "POST" match the same; absent means GET.
            String method = raw.containsKey("method") ? String.valueOf(raw.get("method")).toUpperCase() : "GET";
            // Accepts a YAML number or numeric text: 404 and "404" both give 404, while "abc"
            // falls back to 200.
            int status = parseInt(raw.get("status"), 200);
            String contentType = raw.containsKey("content-type") ? String.valueOf(raw.get("content-type")) : "text/plain";
            String body = raw.containsKey("body") ? String.valueOf(raw.get("body")) : "";
            staticRoutes.add(new WebServerConfig.StaticRouteDef(path, method, status, contentType, body));
        }
        List<WebServerConfig.RedirectDef> redirects = new ArrayList<>();
        for (Map<?, ?> raw : mapList(c, "webserver.routes.redirects")) {
            String from = String.valueOf(raw.get("from"));
            String to = String.valueOf(raw.get("to"));
            if (!from.startsWith("/")) continue; // reject non-starting-with-/ from paths
            redirects.add(new WebServerConfig.RedirectDef(from, to,
                    Boolean.TRUE.equals(raw.get("permanent"))));
        }
        List<WebServerConfig.ProxyDef> proxies = new ArrayList<>();
        for (Map<?, ?> raw : mapList(c, "webserver.routes.proxy")) {
            String path = String.valueOf(raw.get("path"));
            String target = String.valueOf(raw.get("target"));
            if (!path.startsWith("/")) continue; // reject non-starting-with-/ paths
            // Absent strip-prefix means true, but once the key is present anything other than a
            // boolean true turns stripping off.
            boolean stripPrefix = !raw.containsKey("strip-prefix") || Boolean.TRUE.equals(raw.get("strip-prefix"));
            proxies.add(new WebServerConfig.ProxyDef(path, target,
                    parseInt(raw.get("timeout-ms"), 10_000), stripPrefix));
        }
        return new WebServerConfig.RouteSettings(staticRoutes, redirects, proxies);
    }

    private WebServerConfig.MetricsSettings readMetrics(FileConfiguration c) {
        boolean enabled = c.getBoolean("webserver.metrics.enabled", false);
        String token = c.getString("webserver.metrics.token", "");
        String path = c.getString("webserver.metrics.path", "/api/metrics");
        return new WebServerConfig.MetricsSettings(enabled, token, path);
    }

    private WebServerConfig.WebsocketSettings readWebsocket(FileConfiguration c) {
        boolean echoEnabled = c.getBoolean("webserver.websocket.echo.enabled", false);
        String echoPath = c.getString("webserver.websocket.echo.path", "/ws/echo");
        return new WebServerConfig.WebsocketSettings(echoEnabled, echoPath);
    }

    private WebServerConfig.GracefulShutdownSettings readGracefulShutdown(FileConfiguration c) {
        boolean enabled = c.getBoolean("webserver.graceful-shutdown.enabled", true);
        // Read as a long, unlike the other millisecond values here which are read as int.
        long timeout = c.getLong("webserver.graceful-shutdown.timeout-ms", 30000L);
        return new WebServerConfig.GracefulShutdownSettings(enabled, timeout);
    }

    private WebServerConfig.RouteOverviewSettings readRouteOverview(FileConfiguration c) {
        boolean enabled = c.getBoolean("webserver.route-overview.enabled", false);
        String path = c.getString("webserver.route-overview.path", "/api/routes");
        boolean requiresAuth = c.getBoolean("webserver.route-overview.requires-auth", true);
        return new WebServerConfig.RouteOverviewSettings(enabled, path, requiresAuth);
    }

    private WebServerConfig.ThreadPoolSettings readThreadPool(FileConfiguration c) {
        boolean enabled = c.getBoolean("webserver.jetty.thread-pool.enabled", false);
        int maxThreads = c.getInt("webserver.jetty.thread-pool.max-threads", 200);
        int minThreads = c.getInt("webserver.jetty.thread-pool.min-threads", 8);
        int idleTimeout = c.getInt("webserver.jetty.thread-pool.idle-timeout-ms", 60000);
        return new WebServerConfig.ThreadPoolSettings(enabled, maxThreads, minThreads, idleTimeout);
    }

    private WebServerConfig.WebFolderSettings readWebFolderSettings(FileConfiguration c) {
        boolean precompress = c.getBoolean("webserver.web-folder.precompress", false);
        // Reuses parseSize, so "10MB" becomes 10485760 bytes.
        long maxSize = parseSize(c.getString("webserver.web-folder.precompress-max-size", "10MB"));
        return new WebServerConfig.WebFolderSettings(precompress, maxSize);
    }

    // --- Small YAML helpers ---

    private List<String> stringList(FileConfiguration c, String path) {
        // Bukkit returns an empty list for a missing path, so the result is empty rather than
        // null.
        List<String> result = new ArrayList<>();
        for (Object o : c.getStringList(path)) {
            if (o == null) continue;
            String s = o.toString().trim();
            if (!s.isEmpty()) result.add(s);
        }
        return result;
    }

    /**
     * Unlike stringList, entries are not trimmed and empty strings are kept; only nulls are
     * skipped.
     */
    private List<String> stringListOf(Object raw) {
        List<String> result = new ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                if (o != null) {
                    result.add(o.toString());
                }
            }
        }
        return result;
    }

    /**
     * Reads the raw object so lists of inline maps, which getStringList cannot express, can be
     * walked; anything that is not a list yields an empty result.
     */
    private List<Map<?, ?>> mapList(FileConfiguration c, String path) {
        Object raw = c.get(path);
        if (raw instanceof List<?> list) {
            List<Map<?, ?>> result = new ArrayList<>();
            for (Object o : list) {
                // Scalar or nested-list entries are silently ignored so one malformed item does
                // not block the rest.
                if (o instanceof Map<?, ?> m) {
                    result.add(m);
                }
            }
            return result;
        }
        if (raw instanceof ConfigurationSection) {
            return new ArrayList<>();
        }
        return new ArrayList<>();
    }

    private int parseInt(Object raw, int fallback) {
        // Numbers are narrowed with intValue, so a YAML 2.9 becomes 2.
        if (raw instanceof Number n) return n.intValue();
        if (raw != null) {
            try {
                // Text is trimmed first, so " 301 " parses as 301.
                return Integer.parseInt(raw.toString().trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Returns the same snapshot instance until the next successful read replaces it.
     */
    public WebServerConfig getConfig() {
        return config;
    }
}

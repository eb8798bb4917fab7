/*
 * Holds the web server's settings as final fields set by one large constructor and read through
 * plain getters. Grouped sub-settings live in nested records, and any of these groups may be null.
 * validate() checks the top-level fields in a fixed order, then calls validateSecurityAndRouting
 * to check the nested groups. Both write into one shared list of messages and never throw for a
 * bad value, so a caller sees every problem in one pass. Proxy targets are screened by
 * isBlocklistedTarget, and the static parseTimeUnit can be called outside validation too.
 */
package net.solratia.solratia.config;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.solratia.solratia.web.security.SecurityConfig;

/**
 * Nothing is checked at construction time. Callers must call validate() and act on its list; a
 * non-empty list covers hard errors and advisory messages alike (for example the default-password
 * note).
 */
public class WebServerConfig {
    /**
     * Must be non-blank; validate() reports both null and whitespace-only values.
     */
    private final String host;
    private final int port;
    private final boolean autoStart;
    private final boolean logRequests;
    private final boolean corsEnabled;
    /**
     * Kept as one raw string. Validation only requires it to be non-blank when CORS is on and does
     * not split or parse it.
     */
    private final String corsOrigins;
    private final boolean serveWebFolder;
    private final String webFolderContext;
    private final boolean loadWebPlugins;
    private final String webPluginsFolder;
    private final boolean customErrorPagesEnabled;
    private final String customErrorPagesFolder;

    // SSL
    private final boolean sslEnabled;
    /**
     * Checked only when SSL is on. It must be in 1..65535 and must differ from port; both checks
     * run, so an out-of-range value equal to port yields two messages.
     */
    private final int sslPort;
    private final String sslKeystore;
    private final String sslPassword;
    private final String sslKeystoreType;
    private final String sslProvider;

    // Let's Encrypt
    private final String sslDomain;
    private final String sslEmail;
    private final boolean sslStaging;
    private final int sslChallengePort;

    // Self-signed
    private final boolean sslAutoGenerate;
    private final String sslCommonName;
    private final int sslValidityDays;

    /**
     * Null or blank is accepted as-is; any other value must begin with '/'.
     */
    private final String contextPath;
    private final boolean ignoreTrailingSlashes;
    private final boolean treatMultipleSlashesAsSingleSlash;
    private final boolean caseInsensitiveRoutes;
    private final boolean prefer405over404;
    /**
     * Zero passes validation and only negatives are reported. The same rule holds for asyncTimeout
     * below.
     */
    private final long maxRequestSize;
    private final long asyncTimeout;
    private final boolean generateEtags;
    private final boolean strictContentTypes;
    /**
     * validate() calls equalsIgnoreCase on this without a null guard, so it must be non-null
     * before validate() runs, or a NullPointerException is thrown.
     */
    private final String compressionStrategy;
    private final int timeoutStatus;
    private final int clientAbortStatus;
    private final boolean spaRootEnabled;
    private final String spaRootHtmlFile;
    private final boolean globalHeadersEnabled;
    private final boolean hstsEnabled;
    /**
     * Must be positive whenever SSL is on, or when global headers and HSTS are both on; in every
     * other case any value passes.
     */
    private final int hstsMaxAge;
    private final String xFrameOptions;
    private final boolean xContentTypeOptions;
    private final String contentSecurityPolicy;
    /**
     * Each nested settings group from here down may be null; validation skips a null group
     * entirely instead of reporting it.
     */
    private final IpFilterSettings ipFilter;
    private final MaintenanceSettings maintenance;
    private final ReverseProxySettings reverseProxy;
    private final RateLimitSettings rateLimit;
    private final AuthSettings auth;
    private final RouteSettings routes;
    private final MetricsSettings metrics;
    private final WebsocketSettings websocket;
    private final GracefulShutdownSettings gracefulShutdown;
    private final RouteOverviewSettings routeOverview;
    private final ThreadPoolSettings threadPool;
    private final boolean useVirtualThreads;
    private final boolean hideServerVersion;
    private final WebFolderSettings webFolderSettings;

    /**
     * IP allow/blocklist filter settings.
     *
     * @param enabled   whether the filter is active
     * @param mode      "allowlist" or "blacklist"
     * @param allowlist allowed IPs
     * @param blacklist blocked IPs
     */
    public record IpFilterSettings(boolean enabled, String mode, List<String> allowlist, List<String> blacklist) {
        /** Whether the allowlist (whitelist) mode is active. */
        public boolean isAllowlist() {
            // Case-insensitive match; a null mode or any other text gives false, so "blacklist"
            // and invalid modes both land here as false.
            return "allowlist".equalsIgnoreCase(mode);
        }
    }

    /**
     * Maintenance-mode settings.
     *
     * @param enabled    whether maintenance mode is on
     * @param message    body returned while in maintenance mode
     * @param status     HTTP status code returned
     * @param contentType MIME type of the maintenance body
     * @param exemptIps  IPs exempt from maintenance mode
     */
    public record MaintenanceSettings(boolean enabled, String message, int status, String contentType, List<String> exemptIps) {}

    /**
     * Reverse-proxy settings.
     *
     * @param enabled        whether reverse-proxy support is on
     * @param trustedProxies trusted proxy addresses ("*" = trust all)
     */
    public record ReverseProxySettings(boolean enabled, List<String> trustedProxies) {
        /** Whether all proxies are trusted (the "*" wildcard was configured). */
        public boolean trustsEveryone() {
            // A null or empty list gives false. Only an element exactly equal to "*" counts, so "
            // *" with a space does not match; null elements are tolerated because "*"::equals
            // returns false for them.
            return trustedProxies != null && trustedProxies.stream().anyMatch("*"::equals);
        }
    }

    /**
     * Rate-limit settings.
     *
     * @param enabled  whether rate limiting is on
     * @param requests maximum requests per window
     * @param timeUnit window length unit (SECONDS, MINUTES, HOURS, DAYS)
     */
    public record RateLimitSettings(boolean enabled, int requests, String timeUnit) {}

    /**
     * A single API key with associated permissions.
     *
     * @param key         the API key value
     * @param permissions permission strings; a single "*" grants all permissions
     */
    public record ApiKey(String key, List<String> permissions) {
        /** Whether this key carries the given permission (or "*"). */
        public boolean hasPermission(String permission) {
            // A null permission list grants nothing, rather than throwing.
            if (permissions == null) return false;
            // Both checks are exact and case-sensitive: with permissions ["read"],
            // hasPermission("read") is true but hasPermission("READ") is false, while ["*"]
            // returns true for any argument.
            return permissions.contains("*") || permissions.contains(permission);
        }
    }

    /**
     * API-key + Basic-auth settings.
     *
     * @param enabled          whether auth is enforced
     * @param apiKeyHeader     header name carrying the API key
     * @param keys             configured API keys
     * @param basicEnabled     whether HTTP Basic auth is also accepted
     * @param basicUsername    Basic-auth username
     * @param basicPassword    Basic-auth password
     * @param protectedPaths   path patterns requiring auth
     */
    public record AuthSettings(boolean enabled, String apiKeyHeader, List<ApiKey> keys,
            boolean basicEnabled, String basicUsername, String basicPassword,
            List<String> protectedPaths) {}

    /** A path served directly from a configured response. */
    public record StaticRouteDef(String path, String method, int status, String contentType, String body) {}

    /** An HTTP redirect mapping. */
    public record RedirectDef(String from, String to, boolean permanent) {}

    /** A reverse-proxy mapping for HTTP/HTTPS targets. */
    public record ProxyDef(String path, String target, int timeoutMillis, boolean stripPrefix) {}

    /** The full route-definition block. */
    public record RouteSettings(List<StaticRouteDef> staticRoutes, List<RedirectDef> redirects, List<ProxyDef> proxies) {}

    /** Metrics endpoint settings. */
    public record MetricsSettings(boolean enabled, String token, String path) {
        /** Whether a token protects the endpoint. */
        public boolean isProtected() {
            // A whitespace-only token counts as no token, so the endpoint is then treated as
            // unprotected.
            return token != null && !token.isBlank();
        }
    }

    /** Built-in WebSocket echo endpoint settings. */
    public record WebsocketSettings(boolean echoEnabled, String echoPath) {}

    /** Graceful-shutdown settings. */
    public record GracefulShutdownSettings(boolean enabled, long timeoutMillis) {}

    /** Route-overview page settings. */
    public record RouteOverviewSettings(boolean enabled, String path, boolean requiresAuth) {}

    /** Jetty thread-pool settings. */
    public record ThreadPoolSettings(boolean enabled, int maxThreads, int minThreads, int idleTimeoutMs) {}

    /** Web-folder serving settings (pre-compression). */
    public record WebFolderSettings(boolean precompress, long precompressMaxSizeBytes) {
        /** Default maximum source-file size for pre-compression: 10 MiB. */
        public static final long DEFAULT_PRECOMPRESS_MAX = 10L * 1024 * 1024;
    }

    /**
     * Validates all web server settings and returns any human-readable error messages.
     * <p>An empty list means the configuration is valid.</p>
     */
    public List<String> validate() {
        // Messages are appended in check order, top-level fields first and nested groups after, so
        // the list order is stable for a given configuration.
        List<String> errors = new ArrayList<>();

        // Null and whitespace-only hosts are both rejected.
        if (host == null || host.isBlank()) {
            errors.add("webserver.host must not be blank.");
        }

        // Inclusive range, so 1 and 65535 pass while 0 and 65536 are reported with the offending
        // value.
        if (port < 1 || port > 65535) {
            errors.add("webserver.port must be between 1 and 65535 (got " + port + ").");
        }

        // Only enforced when CORS is on; an empty origin string is otherwise ignored.
        if (corsEnabled && (corsOrigins == null || corsOrigins.isBlank())) {
            errors.add("webserver.cors.allowed-origins should not be blank when CORS is enabled.");
        }

        // Unlike the CORS check, a null or blank context passes; only a non-blank value without a
        // leading '/' fails.
        if (webFolderContext != null && !webFolderContext.isBlank() && !webFolderContext.startsWith("/")) {
            errors.add("webserver.web-folder-context must start with '/' (got '" + webFolderContext + "').");
        }

        // The folder name matters only when plugin loading is on, so a blank folder with loading
        // off is accepted.
        if (loadWebPlugins && (webPluginsFolder == null || webPluginsFolder.isBlank())) {
            errors.add("webserver.web-plugins-folder must not be blank when load-web-plugins is enabled.");
        }

        // Same pattern as above: a folder is required only when custom error pages are enabled.
        if (customErrorPagesEnabled && (customErrorPagesFolder == null || customErrorPagesFolder.isBlank())) {
            errors.add("webserver.custom-error-pages.folder must not be blank when custom-error-pages is enabled.");
        }

        // SSL validation
        if (sslEnabled) {
            // Every check in this block runs only when SSL is on, so SSL fields may hold anything
            // while it is off.
            if (sslPort < 1 || sslPort > 65535) {
                errors.add("webserver.ssl.port must be between 1 and 65535 (got " + sslPort + ").");
            }
            // Compared even when sslPort is out of range. For example, port 8080 with sslPort 8080
            // produces this message.
            if (sslPort == port) {
                errors.add("webserver.ssl.port must be different from webserver.port.");
            }
            // These three blank checks run for every provider, including letsencrypt.
            if (sslKeystore == null || sslKeystore.isBlank()) {
                errors.add("webserver.ssl.keystore must not be blank when SSL is enabled.");
            }
            if (sslPassword == null || sslPassword.isBlank()) {
                errors.add("webserver.ssl.password must not be blank when SSL is enabled.");
            }
            if (sslKeystoreType == null || sslKeystoreType.isBlank()) {
                errors.add("webserver.ssl.keystore-type must not be blank when SSL is enabled.");
            }

            // SSL provider validation
            if (sslProvider != null && !sslProvider.isBlank()) {
                // Provider names are compared case-insensitively; a non-blank provider other than
                // letsencrypt skips the domain, email and challenge-port checks below.
                if ("letsencrypt".equalsIgnoreCase(sslProvider)) {
                    // Besides null or blank, the literal placeholder domain is rejected, in any
                    // letter case.
                    if (sslDomain == null || sslDomain.isBlank() || "example.com".equalsIgnoreCase(sslDomain)) {
                        errors.add("webserver.ssl.domain must be set to a real domain when using Let's Encrypt"
                            + " (current: '" + sslDomain + "').");
                    }
                    // The placeholder contact address is rejected the same way as the placeholder
                    // domain.
                    if (sslEmail == null || sslEmail.isBlank() || "admin@example.com".equalsIgnoreCase(sslEmail)) {
                        errors.add("webserver.ssl.email should be set to a real contact email when using Let's Encrypt"
                            + " (current: '" + sslEmail + "').");
                    }
                    // Out-of-range is tested first and the else-if stops there, so each challenge
                    // port produces at most one message. 0 gives the range message, 443 gives the
                    // privileged-port message, and 8080 gives none.
                    if (sslChallengePort < 1 || sslChallengePort > 65535) {
                        errors.add("webserver.ssl.challenge-port must be between 1 and 65535 (got " + sslChallengePort + ").");
                    } else if (sslChallengePort < 1024) {
                        // This advisory lands in the same list as hard errors, so any port from 1
                        // to 1023 makes the list non-empty.
                        errors.add("webserver.ssl.challenge-port is below 1024. On most OSes this requires root/administrator privileges."
                            + " Consider using port 80 with port forwarding instead.");
                    }
                }
            } else {
                // Reached only for a null or blank provider; a non-blank unknown provider reaches
                // no message in this branch.
                errors.add("webserver.ssl.provider must not be blank when SSL is enabled.");
            }

            // Default-password warning for self-signed and custom keystores
            if ("selfsigned".equalsIgnoreCase(sslProvider) || "custom".equalsIgnoreCase(sslProvider)) {
                // Exact, case-sensitive comparison, so "Changeit" does not trigger the message; it
                // is checked only for the selfsigned and custom providers.
                if ("changeit".equals(sslPassword)) {
                    errors.add("webserver.ssl.password is still the default value \"changeit\"."
                        + " Please change it for production deployments.");
                }
            }

            // Checked for every provider once SSL is on, not only when certificates are generated.
            if (sslValidityDays <= 0) {
                errors.add("webserver.ssl.validity-days must be greater than 0 (got " + sslValidityDays + ").");
            }
            // Like the validity check, required for every provider while SSL is on.
            if (sslCommonName == null || sslCommonName.isBlank()) {
                errors.add("webserver.ssl.common-name must not be blank when SSL is enabled.");
            }

            // Keystore type validation
            if (!"PKCS12".equalsIgnoreCase(sslKeystoreType) && !"JKS".equalsIgnoreCase(sslKeystoreType)) {
                // A null keystore type fails both this test and the blank test above, so it
                // produces two messages; "pkcs12" in lower case passes.
                errors.add("webserver.ssl.keystore-type must be PKCS12 or JKS (got '" + sslKeystoreType + "').");
            }
        }

        // Negative sizes are reported, while 0 is accepted without further meaning assigned here.
        if (maxRequestSize < 0) {
            errors.add("webserver.max-request-size must be 0 or greater (got " + maxRequestSize + ").");
        }

        // Same rule as the request size: only negative timeouts are reported.
        if (asyncTimeout < 0) {
            errors.add("webserver.async-timeout must be 0 or greater (got " + asyncTimeout + ").");
        }

        // Only two values are accepted, in any letter case; for example, "GZIP" passes and "br" is
        // reported.
        if (!compressionStrategy.equalsIgnoreCase("none")
            && !compressionStrategy.equalsIgnoreCase("gzip")) {
            errors.add("webserver.compression must be 'none' or 'gzip' (got '" + compressionStrategy + "').");
        }

        // Same leading-slash rule as web-folder-context: null or blank is accepted.
        if (contextPath != null && !contextPath.isBlank() && !contextPath.startsWith("/")) {
            errors.add("webserver.context-path must start with '/' (got '" + contextPath + "').");
        }

        // Example: SSL on, global headers off and hstsMaxAge 0 still produces this message,
        // because SSL alone triggers the check.
        if (((globalHeadersEnabled && hstsEnabled) || sslEnabled) && hstsMaxAge <= 0) {
            errors.add("webserver.global-headers.hsts-max-age must be greater than 0 (got " + hstsMaxAge + ").");
        }

        // Nested-group messages are appended after all top-level ones, into the same list.
        validateSecurityAndRouting(errors);

        return errors;
    }

    /** Validates the IP-filter, maintenance, rate-limit, auth, route, websocket, shutdown, thread-pool and web-folder settings. */
    private void validateSecurityAndRouting(List<String> errors) {
        // The mode is checked only when the filter is on. An enabled filter with a null mode fails
        // both name tests and reports "got 'null'".
        if (ipFilter != null && ipFilter.enabled()
                && !ipFilter.isAllowlist() && !"blacklist".equalsIgnoreCase(ipFilter.mode())) {
            errors.add("webserver.ip-filter.mode must be 'allowlist' or 'blacklist' (got '" + ipFilter.mode() + "').");
        }

        if (maintenance != null && maintenance.enabled()) {
            // Accepts 100 through 599 inclusive; the message body and content type are not
            // checked.
            if (maintenance.status() < 100 || maintenance.status() > 599) {
                errors.add("webserver.maintenance.status must be a valid HTTP status code (got " + maintenance.status() + ").");
            }
        }

        if (rateLimit != null && rateLimit.enabled()) {
            // Valid counts are 1..10000. The else-if means a value gives at most one of the two
            // messages.
            if (rateLimit.requests() <= 0) {
                errors.add("webserver.rate-limit.requests must be greater than 0 (got " + rateLimit.requests() + ").");
            } else if (rateLimit.requests() > 10000) {
                errors.add("webserver.rate-limit.requests must not exceed 10000 (got " + rateLimit.requests() + ").");
            }
            // The returned unit is discarded here; the call matters only for the message it may
            // append. A blank unit adds nothing, since parseTimeUnit then falls back silently.
            parseTimeUnit(rateLimit.timeUnit(), "webserver.rate-limit.time-unit", errors);
        }

        if (auth != null && auth.enabled()) {
            // All auth checks run only for an enabled, non-null group.
            if (auth.apiKeyHeader() == null || auth.apiKeyHeader().isBlank()) {
                errors.add("webserver.auth.api-key-header must not be blank when auth is enabled.");
            }
            // Username and password are checked separately, so basic auth with both blank yields
            // two messages.
            if (auth.basicEnabled() && (auth.basicUsername() == null || auth.basicUsername().isBlank())) {
                errors.add("webserver.auth.basic.username must not be blank when basic auth is enabled.");
            }
            if (auth.basicEnabled() && (auth.basicPassword() == null || auth.basicPassword().isBlank())) {
                errors.add("webserver.auth.basic.password must not be blank when basic auth is enabled.");
            }
            // A null key list is treated the same as an empty one.
            boolean noKeys = auth.keys() == null || auth.keys().isEmpty();
            // Reports auth with neither keys nor basic auth. With basic auth on, no message comes
            // from here even if its credentials are blank, because those are reported just above.
            if (auth.enabled() && !auth.basicEnabled() && noKeys) {
                errors.add("webserver.auth is enabled but no api keys and no basic-auth credentials are configured.");
            }
        }

        // Static routes and redirects are not validated; only proxy entries are checked.
        if (routes != null && routes.proxies() != null) {
            for (int i = 0; i < routes.proxies().size(); i++) {
                ProxyDef p = routes.proxies().get(i);
                // The index in the message is the entry's position in the list; the third entry is
                // reported as "webserver.routes.proxy[2]".
                String prefix = "webserver.routes.proxy[" + i + "]";
                // A null path is reported too, with "got 'null'" in the message.
                if (p.path() == null || !p.path().startsWith("/")) {
                    errors.add(prefix + ".path must start with '/' (got '" + p.path() + "').");
                }
                // The three target checks form one else-if chain, so each entry gets at most one
                // target message: blank first, then scheme, then blocked host.
                if (p.target() == null || p.target().isBlank()) {
                    errors.add(prefix + ".target must not be blank.");
                } else if (!p.target().startsWith("http://") && !p.target().startsWith("https://")) {
                    errors.add(prefix + ".target must be an absolute http(s) URL (got '" + p.target() + "').");
                } else if (isBlocklistedTarget(p.target())) {
                    errors.add(prefix + ".target points to a private/reserved address that could enable SSRF attacks.");
                }
            }
        }

        if (websocket != null && websocket.echoEnabled()) {
            // A null echo path is reported rather than skipped, but only while the echo endpoint
            // is on.
            if (websocket.echoPath() == null || !websocket.echoPath().startsWith("/")) {
                errors.add("webserver.websocket.echo-path must start with '/' (got '" + websocket.echoPath() + "').");
            }
        }

        // A zero timeout passes; only negatives are reported, and only when graceful shutdown is
        // on.
        if (gracefulShutdown != null && gracefulShutdown.enabled() && gracefulShutdown.timeoutMillis() < 0) {
            errors.add("webserver.graceful-shutdown.timeout-ms must be 0 or greater (got " + gracefulShutdown.timeoutMillis() + ").");
        }

        if (routeOverview != null && routeOverview.enabled()) {
            // Same leading-slash rule as the echo path, applied only while the overview page is
            // on.
            if (routeOverview.path() == null || !routeOverview.path().startsWith("/")) {
                errors.add("webserver.route-overview.path must start with '/' (got '" + routeOverview.path() + "').");
            }
        }

        if (threadPool != null && threadPool.enabled()) {
            // Each bound is checked on its own, so max 0 and min 0 give two messages, while the
            // ordering check below gives none because 0 > 0 is false.
            if (threadPool.maxThreads() < 1) {
                errors.add("webserver.jetty.thread-pool.max-threads must be >= 1 (got " + threadPool.maxThreads() + ").");
            }
            if (threadPool.minThreads() < 1) {
                errors.add("webserver.jetty.thread-pool.min-threads must be >= 1 (got " + threadPool.minThreads() + ").");
            }
            // Example: min 10 and max 5 is reported here even though both pass the >= 1 checks.
            if (threadPool.minThreads() > threadPool.maxThreads()) {
                errors.add("webserver.jetty.thread-pool.min-threads must not exceed max-threads.");
            }
            // Zero is accepted; only negative idle timeouts are reported.
            if (threadPool.idleTimeoutMs() < 0) {
                errors.add("webserver.jetty.thread-pool.idle-timeout-ms must be >= 0 (got " + threadPool.idleTimeoutMs() + ").");
            }
        }

        // The size limit is checked only while pre-compression is on; 0 is accepted.
        if (webFolderSettings != null && webFolderSettings.precompress()
                && webFolderSettings.precompressMaxSizeBytes() < 0) {
            errors.add("webserver.web-folder.precompress-max-size must be >= 0.");
        }
    }

    /** Blocked hosts that are never allowed as proxy targets (SSRF protection). */
    private static final Set<String> BLOCKED_TARGET_HOSTS = Set.of(
        "localhost", "host.docker.internal"
    );

    /** Checks whether a proxy target URL points to a private/reserved address (SSRF protection). */
    private static boolean isBlocklistedTarget(String target) {
        // Null or blank means not blocked. The caller in this class never passes such a value,
        // because blank targets are rejected first.
        if (target == null || target.isBlank()) return false;
        try {
            String host = URI.create(target.toLowerCase()).getHost();
            // Some URIs parse but carry no host, for example one whose host part is not a valid
            // server name. They return false here, so no blocked-name or address check applies to
            // them.
            if (host == null) return false;
            for (String blocked : BLOCKED_TARGET_HOSTS) {
                // Matches the exact name or the name followed by a dot: "localhost" and
                // "localhost.lan" match, but "mylocalhost" does not.
                if (host.equals(blocked) || host.startsWith(blocked + ".")) return true;
            }
            // After the name checks, the host is also tested with
            // SecurityConfig.isPrivateIpAddress; a true result blocks the target.
            if (SecurityConfig.isPrivateIpAddress(host)) return true;
        } catch (Exception e) {
            // Any exception, from parsing or from the address check, counts as blocked, so a
            // target that cannot be examined is rejected.
            return true;
        }
        // Reached only when the host passed every name and address check.
        return false;
    }

    /** Parses a time unit string case-insensitively, falling back to MINUTES. */
    public static TimeUnit parseTimeUnit(String value, String field, List<String> errors) {
        // A missing or blank unit falls back to MINUTES without adding any message.
        if (value == null || value.isBlank()) {
            return TimeUnit.MINUTES;
        }
        try {
            // Input is trimmed and uppercased, so " seconds " gives SECONDS. valueOf accepts any
            // TimeUnit constant, so MILLISECONDS and the other units not named in the message pass
            // too.
            return TimeUnit.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            // An unknown name adds one message naming the given field and still returns MINUTES,
            // so callers always get a usable unit.
            errors.add(field + " must be one of SECONDS, MINUTES, HOURS, DAYS (got '" + value + "').");
            return TimeUnit.MINUTES;
        }
    }

    /**
     * Stores every argument as given with no checks or defaults; call validate() afterwards. Many
     * neighbouring parameters share a type (booleans, strings, ints), so swapping two of them
     * compiles without error, and argument order must match this list exactly.
     */
    public WebServerConfig(String host, int port,
                           boolean autoStart, boolean logRequests,
                           boolean corsEnabled, String corsOrigins,
                           boolean serveWebFolder, String webFolderContext,
                           boolean loadWebPlugins, String webPluginsFolder,
                           boolean customErrorPagesEnabled, String customErrorPagesFolder,
                           boolean sslEnabled, int sslPort, String sslKeystore,
                           String sslPassword, String sslKeystoreType,
                           String sslProvider, String sslDomain, String sslEmail,
                           boolean sslStaging, int sslChallengePort,
                           boolean sslAutoGenerate, String sslCommonName, int sslValidityDays,
                           String contextPath, boolean ignoreTrailingSlashes,
                           boolean treatMultipleSlashesAsSingleSlash, boolean caseInsensitiveRoutes,
                           boolean prefer405over404, long maxRequestSize, long asyncTimeout,
                           boolean generateEtags, boolean strictContentTypes,
                           String compressionStrategy, int timeoutStatus, int clientAbortStatus,
                           boolean spaRootEnabled, String spaRootHtmlFile,
                           boolean globalHeadersEnabled, boolean hstsEnabled, int hstsMaxAge,
                           String xFrameOptions, boolean xContentTypeOptions, String contentSecurityPolicy,
                           IpFilterSettings ipFilter, MaintenanceSettings maintenance,
                           ReverseProxySettings reverseProxy, RateLimitSettings rateLimit,
                           AuthSettings auth, RouteSettings routes, MetricsSettings metrics,
                           WebsocketSettings websocket, GracefulShutdownSettings gracefulShutdown,
                           RouteOverviewSettings routeOverview, ThreadPoolSettings threadPool,
                           boolean useVirtualThreads, boolean hideServerVersion,
                           WebFolderSettings webFolderSettings) {
        // Assignments follow the parameter order one to one; a new field needs a parameter, an
        // assignment here and a getter.
        this.host = host;
        this.port = port;
        this.autoStart = autoStart;
        this.logRequests = logRequests;
        this.corsEnabled = corsEnabled;
        this.corsOrigins = corsOrigins;
        this.serveWebFolder = serveWebFolder;
        this.webFolderContext = webFolderContext;
        this.loadWebPlugins = loadWebPlugins;
        this.webPluginsFolder = webPluginsFolder;
        this.customErrorPagesEnabled = customErrorPagesEnabled;
        this.customErrorPagesFolder = customErrorPagesFolder;
        this.sslEnabled = sslEnabled;
        this.sslPort = sslPort;
        this.sslKeystore = sslKeystore;
        this.sslPassword = sslPassword;
        this.sslKeystoreType = sslKeystoreType;
        this.sslProvider = sslProvider;
        this.sslDomain = sslDomain;
        this.sslEmail = sslEmail;
        this.sslStaging = sslStaging;
        this.sslChallengePort = sslChallengePort;
        this.sslAutoGenerate = sslAutoGenerate;
        this.sslCommonName = sslCommonName;
        this.sslValidityDays = sslValidityDays;
        this.contextPath = contextPath;
        this.ignoreTrailingSlashes = ignoreTrailingSlashes;
        this.treatMultipleSlashesAsSingleSlash = treatMultipleSlashesAsSingleSlash;
        this.caseInsensitiveRoutes = caseInsensitiveRoutes;
        this.prefer405over404 = prefer405over404;
        this.maxRequestSize = maxRequestSize;
        this.asyncTimeout = asyncTimeout;
        this.generateEtags = generateEtags;
        this.strictContentTypes = strictContentTypes;
        this.compressionStrategy = compressionStrategy;
        this.timeoutStatus = timeoutStatus;
        this.clientAbortStatus = clientAbortStatus;
        this.spaRootEnabled = spaRootEnabled;
        this.spaRootHtmlFile = spaRootHtmlFile;
        this.globalHeadersEnabled = globalHeadersEnabled;
        this.hstsEnabled = hstsEnabled;
        this.hstsMaxAge = hstsMaxAge;
        this.xFrameOptions = xFrameOptions;
        this.xContentTypeOptions = xContentTypeOptions;
        this.contentSecurityPolicy = contentSecurityPolicy;
        this.ipFilter = ipFilter;
        this.maintenance = maintenance;
        this.reverseProxy = reverseProxy;
        this.rateLimit = rateLimit;
        this.auth = auth;
        this.routes = routes;
        this.metrics = metrics;
        this.websocket = websocket;
        this.gracefulShutdown = gracefulShutdown;
        this.routeOverview = routeOverview;
        this.threadPool = threadPool;
        this.useVirtualThreads = useVirtualThreads;
        this.hideServerVersion = hideServerVersion;
        this.webFolderSettings = webFolderSettings;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public boolean isLogRequests() {
        return logRequests;
    }

    public boolean isCorsEnabled() {
        return corsEnabled;
    }

    public String getCorsOrigins() {
        return corsOrigins;
    }

    public boolean isServeWebFolder() {
        return serveWebFolder;
    }

    public String getWebFolderContext() {
        return webFolderContext;
    }

    public boolean isLoadWebPlugins() {
        return loadWebPlugins;
    }

    public String getWebPluginsFolder() {
        return webPluginsFolder;
    }

    public boolean isCustomErrorPagesEnabled() {
        return customErrorPagesEnabled;
    }

    public String getCustomErrorPagesFolder() {
        return customErrorPagesFolder;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public int getSslPort() {
        return sslPort;
    }

    public String getSslKeystore() {
        return sslKeystore;
    }

    /**
     * Returned exactly as configured, with no masking.
     */
    public String getSslPassword() {
        return sslPassword;
    }

    public String getSslKeystoreType() {
        return sslKeystoreType;
    }

    public String getSslProvider() {
        return sslProvider;
    }

    public String getSslDomain() {
        return sslDomain;
    }

    public String getSslEmail() {
        return sslEmail;
    }

    public boolean isSslStaging() {
        return sslStaging;
    }

    public int getSslChallengePort() {
        return sslChallengePort;
    }

    public boolean isSslAutoGenerate() {
        return sslAutoGenerate;
    }

    public String getSslCommonName() {
        return sslCommonName;
    }

    public int getSslValidityDays() {
        return sslValidityDays;
    }

    public String getContextPath() {
        return contextPath;
    }

    public boolean isIgnoreTrailingSlashes() {
        return ignoreTrailingSlashes;
    }

    public boolean isTreatMultipleSlashesAsSingleSlash() {
        return treatMultipleSlashesAsSingleSlash;
    }

    public boolean isCaseInsensitiveRoutes() {
        return caseInsensitiveRoutes;
    }

    public boolean isPrefer405over404() {
        return prefer405over404;
    }

    public long getMaxRequestSize() {
        return maxRequestSize;
    }

    public long getAsyncTimeout() {
        return asyncTimeout;
    }

    public boolean isGenerateEtags() {
        return generateEtags;
    }

    public boolean isStrictContentTypes() {
        return strictContentTypes;
    }

    /**
     * Returned with its configured casing; compare it case-insensitively, as validate() does,
     * rather than with equals.
     */
    public String getCompressionStrategy() {
        return compressionStrategy;
    }

    public int getTimeoutStatus() {
        return timeoutStatus;
    }

    public int getClientAbortStatus() {
        return clientAbortStatus;
    }

    public boolean isSpaRootEnabled() {
        return spaRootEnabled;
    }

    public String getSpaRootHtmlFile() {
        return spaRootHtmlFile;
    }

    public boolean isGlobalHeadersEnabled() {
        return globalHeadersEnabled;
    }

    public boolean isHstsEnabled() {
        return hstsEnabled;
    }

    /**
     * Not clamped; the value is only range-checked in validate() under the SSL or global-headers
     * conditions.
     */
    public int getHstsMaxAge() {
        return hstsMaxAge;
    }

    public String getXFrameOptions() {
        return xFrameOptions;
    }

    public boolean isXContentTypeOptions() {
        return xContentTypeOptions;
    }

    public String getContentSecurityPolicy() {
        return contentSecurityPolicy;
    }

    /**
     * May return null; nested getters from here on return whatever group was passed in, without a
     * default substitute.
     */
    public IpFilterSettings getIpFilter() {
        return ipFilter;
    }

    public MaintenanceSettings getMaintenance() {
        return maintenance;
    }

    public ReverseProxySettings getReverseProxy() {
        return reverseProxy;
    }

    public RateLimitSettings getRateLimit() {
        return rateLimit;
    }

    /**
     * May be null; the key and path lists inside are returned as the same references that were
     * passed to the constructor.
     */
    public AuthSettings getAuth() {
        return auth;
    }

    /**
     * May be null, and any of its three lists may be null too; validation only walks the proxy
     * list.
     */
    public RouteSettings getRoutes() {
        return routes;
    }

    public MetricsSettings getMetrics() {
        return metrics;
    }

    public WebsocketSettings getWebsocket() {
        return websocket;
    }

    public GracefulShutdownSettings getGracefulShutdown() {
        return gracefulShutdown;
    }

    public RouteOverviewSettings getRouteOverview() {
        return routeOverview;
    }

    /**
     * May be null; the thread counts are only checked in validate() while the group is enabled.
     */
    public ThreadPoolSettings getThreadPool() {
        return threadPool;
    }

    public boolean isUseVirtualThreads() {
        return useVirtualThreads;
    }

    public boolean isHideServerVersion() {
        return hideServerVersion;
    }

    /**
     * May be null; DEFAULT_PRECOMPRESS_MAX is not applied here, so callers choose their own
     * fallback.
     */
    public WebFolderSettings getWebFolderSettings() {
        return webFolderSettings;
    }
}

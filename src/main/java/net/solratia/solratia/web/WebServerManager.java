/*
 * Builds, starts and tears down an embedded Javalin/Jetty web server from the current
 * WebServerConfig. start() first stops any running instance, prepares the Web and error-page
 * folders and preloads web plugins. It then resolves the SSL keystore inline, or for the
 * letsencrypt provider on an async scheduler task, before calling startServer on the main thread.
 * startServer wires security, routes, static files, CORS, headers, an optional HTTPS connector
 * with redirect, and error pages, then fires a ready event and binds. The javalin, jettyServer,
 * webPluginLoader and startTime fields are shared by start, stop and the status getters, and stop
 * clears them.
 */
package net.solratia.solratia.web;

import io.javalin.Javalin;
import io.javalin.compression.CompressionStrategy;
import io.javalin.http.Context;
import io.javalin.http.HttpResponseException;
import io.javalin.http.staticfiles.Location;
import io.javalin.plugin.bundled.GlobalHeadersConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.solratia.solratia.SolraTia;
import net.solratia.solratia.config.ConfigManager;
import net.solratia.solratia.config.WebServerConfig;
import net.solratia.solratia.event.WebServerReadyEvent;
import net.solratia.solratia.ssl.SslManager;
import net.solratia.solratia.web.plugin.WebPluginLoader;
import net.solratia.solratia.web.routes.ConfigRoutes;
import net.solratia.solratia.web.security.ClientIpResolver;
import net.solratia.solratia.web.security.ConfigPermissionService;
import net.solratia.solratia.web.security.SecurityMiddleware;
import net.solratia.solratia.web.security.WebPermissions;

import org.bukkit.Bukkit;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class WebServerManager {

    private final SolraTia plugin;
    private final ConfigManager configManager;
    private Javalin javalin;
    private WebPluginLoader webPluginLoader;
    /**
     * Zero means no server has been started; getUptimeMillis reports 0 in that state, and stop
     * resets it to 0.
     */
    private final AtomicLong startTime = new AtomicLong(0);
    /**
     * Captured from Javalin's modifyServer callback while the server is built, and read later by
     * configureStopTimeout; it stays null until then and after stop.
     */
    private volatile Server jettyServer;

    public WebServerManager(SolraTia plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public void start() {
        // Stopping first makes start() usable as a restart: the previous web plugins are unloaded
        // and the old Javalin instance is stopped before a new one is created.
        stop();
        WebServerConfig cfg = configManager.getConfig();

        // The Web folder name is fixed, while the error-page and web-plugin folder names come from
        // the config.
        File webFolder = new File(plugin.getDataFolder(), "Web");
        ensureWebFolder(webFolder);

        File errorsFolder = new File(plugin.getDataFolder(), cfg.getCustomErrorPagesFolder());
        ensureErrorsFolder(errorsFolder);

        File webPluginsFolder = new File(plugin.getDataFolder(), cfg.getWebPluginsFolder());
        this.webPluginLoader = new WebPluginLoader(plugin);
        // Plugins are preloaded before Javalin exists; the returned bundle is handed to
        // registerJavalinPlugins inside the Javalin.create callback.
        WebPluginLoader.Bundle webPluginBundle = this.webPluginLoader.preload(webPluginsFolder, cfg.isLoadWebPlugins());

        if (cfg.isSslEnabled() && "letsencrypt".equalsIgnoreCase(cfg.getSslProvider())) {
            plugin.getLogger().info("Obtaining Let's Encrypt certificate in background...");
            // The loader at this moment marks this start attempt, and the identity check inside
            // the task depends on it.
            WebPluginLoader startingLoader = this.webPluginLoader;
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    File letsEncryptKeystore = resolveSslKeystore(cfg);
                    if (letsEncryptKeystore == null) {
                        plugin.getLogger().severe("Failed to obtain Let's Encrypt certificate.");
                        return;
                    }
                    // Back on the main thread, the server only starts if webPluginLoader is still
                    // the same object. A start() or stop() in the meantime replaces or nulls it,
                    // so a late certificate result is dropped rather than starting a second
                    // server.
                    Bukkit.getScheduler().runTask(plugin, () -> { if (webPluginLoader == startingLoader) startServer(cfg, webFolder, webPluginBundle, letsEncryptKeystore, errorsFolder); });
                } catch (Exception e) {
                    plugin.getLogger().severe("Error obtaining Let's Encrypt certificate: " + e.getMessage());
                }
            });
            // start() returns without a running server, and isRunning stays false until the async
            // task finishes.
            return;
        }

        // When SSL is disabled this is null, and startServer then sets up plain HTTP only.
        File sslKeystore = resolveSslKeystore(cfg);
        startServer(cfg, webFolder, webPluginBundle, sslKeystore, errorsFolder);
    }

    /**
     * Builds the whole Javalin configuration in one create callback, adds error pages, publishes
     * the permission service and ready event, then binds. Only when binding succeeds are javalin
     * and startTime set.
     */
    private void startServer(WebServerConfig cfg, File webFolder, WebPluginLoader.Bundle webPluginBundle, File sslKeystore, File errorsFolder) {
        ClientIpResolver ipResolver = new ClientIpResolver(cfg);
        ConfigPermissionService authService = new ConfigPermissionService(cfg);
        SecurityMiddleware security = new SecurityMiddleware(plugin, ipResolver, authService);
        ConfigRoutes configRoutes = new ConfigRoutes(plugin);
        MetricsEndpoint metricsEndpoint = new MetricsEndpoint(plugin);
        WebSocketEndpoints wsEndpoints = new WebSocketEndpoints(plugin);

        Javalin app = Javalin.create(config -> {
            webPluginLoader.registerJavalinPlugins(config, webPluginBundle);
            // Keeps a handle on the Jetty Server for later stop timeouts. The stop timeout is only
            // set when graceful shutdown is enabled with a positive timeout.
            config.jetty.modifyServer(server -> {
                this.jettyServer = server;
                WebServerConfig.GracefulShutdownSettings gs = cfg.getGracefulShutdown();
                if (gs != null && gs.enabled() && gs.timeoutMillis() > 0) {
                    server.setStopTimeout(gs.timeoutMillis());
                }
            });

            WebServerConfig.ThreadPoolSettings tp = cfg.getThreadPool();
            if (tp != null && tp.enabled()) {
                // Arguments are clamped so bad config cannot yield zero threads or a negative idle
                // timeout; for example maxThreads 0, minThreads -3, idle -1 gives a pool of 1 max,
                // 1 min, 0 idle.
                QueuedThreadPool pool = new QueuedThreadPool(Math.max(1, tp.maxThreads()), Math.max(1, tp.minThreads()), Math.max(0, tp.idleTimeoutMs()));
                pool.setName("SolraTia-Jetty");
                config.jetty.threadPool = pool;
            }

            config.concurrency.useVirtualThreads = cfg.isUseVirtualThreads();

            // This applies to Javalin's own HTTP configuration; the SSL branch below builds its
            // own HttpConfiguration and repeats the same two flags there.
            if (cfg.isHideServerVersion()) {
                config.jetty.modifyHttpConfiguration(httpConfig -> {
                    httpConfig.setSendServerVersion(false);
                    httpConfig.setSendXPoweredBy(false);
                });
            }

            config.router.contextPath = cfg.getContextPath();
            config.router.ignoreTrailingSlashes = cfg.isIgnoreTrailingSlashes();
            config.router.treatMultipleSlashesAsSingleSlash = cfg.isTreatMultipleSlashesAsSingleSlash();
            config.router.caseInsensitiveRoutes = cfg.isCaseInsensitiveRoutes();

            // Security is registered before the route groups and endpoints that rely on it.
            security.register(config, cfg);
            configRoutes.register(config, cfg);
            metricsEndpoint.register(config, cfg);
            wsEndpoints.register(config, cfg);

            WebServerConfig.RouteOverviewSettings ro = cfg.getRouteOverview();
            if (ro != null && ro.enabled()) {
                // A null or blank path falls back to /api/routes.
                String roPath = (ro.path() == null || ro.path().isBlank()) ? "/api/routes" : ro.path();
                config.bundledPlugins.enableRouteOverview(roPath);
                if (ro.requiresAuth()) {
                    WebServerConfig.AuthSettings authSettings = cfg.getAuth();
                    // Credentials count as missing when auth is absent, or when basic auth is off
                    // and there are no keys. This only logs a warning, and the guard below is
                    // still installed.
                    boolean noCredentials = authSettings == null
                            || (!authSettings.basicEnabled() && (authSettings.keys() == null || authSettings.keys().isEmpty()));
                    if (noCredentials) {
                        plugin.getLogger().warning(
                                "Route overview is enabled with requires-auth=true, but no API keys or basic-auth credentials "
                                + "are configured. The endpoint will always return 401. Configure auth.keys / auth.basic, "
                                + "or set route-overview.requires-auth: false.");
                    }
                    // This guard only covers the overview path. The WWW-Authenticate header is
                    // sent only when basic auth is enabled, which lets browsers show a login
                    // prompt.
                    config.routes.before(roPath, ctx -> {
                        if (!WebPermissions.isAuthenticated(ctx)) {
                            if (authSettings != null && authSettings.basicEnabled()) {
                                ctx.header("WWW-Authenticate", "Basic realm=\"SolraTia\", charset=\"UTF-8\"");
                            }
                            throw new HttpResponseException(401, "Unauthorized");
                        }
                    });
                }
                plugin.getLogger().info("Route overview enabled at " + roPath + (ro.requiresAuth() ? " (auth required)" : ""));
            }

            if (cfg.isLogRequests()) {
                config.bundledPlugins.enableDevLogging();
            }

            if (cfg.isServeWebFolder()) {
                String context = cfg.getWebFolderContext();
                if (context == null || context.isBlank()) context = "/";
                // Only an exact "/api" or "/api/" triggers the warning; a context such as
                // "/api/ui" does not.
                if ("/api".equals(context) || "/api/".equals(context)) {
                    plugin.getLogger().warning("web-folder-context is set to '" + context + "', which may shadow the built-in /api/info endpoint due to static file precedence. Consider using a different context like '/ui' or '/app'.");
                }
                final String hostedPath = context;
                config.staticFiles.add(sf -> {
                    sf.hostedPath = hostedPath;
                    sf.directory = webFolder.getAbsolutePath();
                    sf.location = Location.EXTERNAL;
                    WebServerConfig.WebFolderSettings wf = cfg.getWebFolderSettings();
                    if (wf != null && wf.precompress()) {
                        long max = wf.precompressMaxSizeBytes();
                        // The limit must fit an int: positive values are capped, e.g. 5000000000
                        // becomes 2147483647, while zero or negative values use
                        // DEFAULT_PRECOMPRESS_MAX.
                        sf.precompressMaxSize = (int) (max > 0 ? Math.min(max, Integer.MAX_VALUE) : WebServerConfig.WebFolderSettings.DEFAULT_PRECOMPRESS_MAX);
                    }
                });
            }

            if (cfg.isCorsEnabled()) {
                String origins = cfg.getCorsOrigins();
                config.bundledPlugins.enableCors(cors -> cors.addRule(rule -> {
                    if (origins == null || origins.isBlank() || origins.trim().equals("*")) {
                        rule.anyHost();
                    } else {
                        for (String origin : origins.split(",")) {
                            String trimmed = origin.trim();
                            if (!trimmed.isEmpty()) rule.allowHost(trimmed);
                        }
                    }
                }));
            }

            // HTTPS is only wired when a keystore was actually resolved. If SSL is enabled but
            // resolution returned null, the server runs plain HTTP, and the redirect and HSTS
            // handlers below are skipped too.
            if (cfg.isSslEnabled() && sslKeystore != null) {
                SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
                sslContextFactory.setKeyStorePath(sslKeystore.getAbsolutePath());
                sslContextFactory.setKeyStorePassword(cfg.getSslPassword());
                sslContextFactory.setKeyStoreType(cfg.getSslKeystoreType());

                // Adds two connectors to the server: a plain one on host:port and a TLS one on
                // host:sslPort.
                config.jetty.modifyServer(server -> {
                    HttpConfiguration httpConfig = new HttpConfiguration();
                    if (cfg.isHideServerVersion()) {
                        httpConfig.setSendServerVersion(false);
                        httpConfig.setSendXPoweredBy(false);
                    }

                    HttpConnectionFactory plainHttp = new HttpConnectionFactory(httpConfig);
                    ServerConnector plainConnector = new ServerConnector(server, plainHttp);
                    plainConnector.setHost(cfg.getHost());
                    plainConnector.setPort(cfg.getPort());
                    server.addConnector(plainConnector);

                    SslConnectionFactory ssl = new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString());
                    // The secure-request customizer is added by hand below so that its SNI host
                    // check can be turned off. Without that, requests whose host name differs from
                    // the certificate name would be rejected, for example when a self-signed
                    // certificate is used or the server is reached by IP.
                    ssl.setEnsureSecureRequestCustomizer(false);
                    HttpConnectionFactory httpsHttp = new HttpConnectionFactory(httpConfig);
                    HttpConfiguration httpsConfig = httpsHttp.getHttpConfiguration();
                    SecureRequestCustomizer customizer = new SecureRequestCustomizer();
                    customizer.setSniHostCheck(false);
                    httpsConfig.addCustomizer(customizer);
                    ServerConnector connector = new ServerConnector(server, ssl, httpsHttp);

                    connector.setPort(cfg.getSslPort());
                    connector.setHost(cfg.getHost());
                    server.addConnector(connector);
                });
            }

            config.http.prefer405over404 = cfg.isPrefer405over404();
            config.http.maxRequestSize = cfg.getMaxRequestSize();
            config.http.asyncTimeout = cfg.getAsyncTimeout();
            config.http.generateEtags = cfg.isGenerateEtags();
            config.http.strictContentTypes = cfg.isStrictContentTypes();
            // Only gzip maps to a real compression strategy; see parseCompressionStrategy.
            config.http.compressionStrategy = parseCompressionStrategy(cfg.getCompressionStrategy());

            config.jetty.timeoutStatus = cfg.getTimeoutStatus();
            config.jetty.clientAbortStatus = cfg.getClientAbortStatus();

            if (cfg.isGlobalHeadersEnabled()) {
                config.bundledPlugins.enableGlobalHeaders(gh -> {
                    if (cfg.isHstsEnabled()) {
                        // Sent through the global headers plugin with includeSubDomains enabled
                        // and the max-age from config in seconds.
                        gh.strictTransportSecurity(Duration.ofSeconds(cfg.getHstsMaxAge()), true);
                    }
                    String xfo = cfg.getXFrameOptions();
                    if (xfo != null && !xfo.isBlank()) {
                        // Known values match case-insensitively, so "deny" becomes DENY. Anything
                        // unknown makes valueOf throw and is then sent as the raw header value.
                        try {
                            gh.xFrameOptions(GlobalHeadersConfig.XFrameOptions.valueOf(xfo.toUpperCase()));
                        } catch (IllegalArgumentException e) {
                            // Not a known enum value, pass the raw header value through
                            gh.xFrameOptions(xfo);
                        }
                    }
                    if (cfg.isXContentTypeOptions()) {
                        gh.xContentTypeOptionsNoSniff();
                    }
                    String csp = cfg.getContentSecurityPolicy();
                    if (csp != null && !csp.isBlank()) {
                        gh.contentSecurityPolicy(csp);
                    }
                });
            }

            // Registers the configured file from the Web folder as the single-page-app fallback
            // for paths under "/".
            if (cfg.isSpaRootEnabled()) {
                String htmlFile = cfg.getSpaRootHtmlFile();
                if (htmlFile != null && !htmlFile.isBlank()) {
                    config.spaRoot.addFile("/", new File(webFolder, htmlFile).getAbsolutePath(), Location.EXTERNAL);
                }
            }

            // With static serving off, "/" would otherwise have no handler, so a plain-text notice
            // is served instead.
            if (!cfg.isServeWebFolder()) {
                config.routes.get("/", ctx -> ctx.result("SolraTia is running. The Web folder is currently disabled in config.yml."));
            }
            config.routes.get("/api/info", ctx -> ctx.json(plugin.getServerInfo()));
            config.routes.get("/api/health", ctx -> {
                Map<String, Object> health = new LinkedHashMap<>();
                health.put("status", "up");
                // Uses integer division, so 90500 ms of uptime reports 90 seconds.
                health.put("uptimeSeconds", getUptimeMillis() / 1000);
                ctx.json(health);
            });

            if (cfg.isSslEnabled() && sslKeystore != null) {
                config.routes.before("*", ctx -> {
                    if (!"https".equals(ipResolver.scheme(ctx))) {
                        String host = ctx.host();
                        int colon = host.indexOf(':');
                        if (colon != -1) host = host.substring(0, colon);
                        ctx.redirect("https://" + host + ":" + cfg.getSslPort() + ctx.path());
                    }
                });
                // Adds an HSTS header to every response that ipResolver reports as HTTPS.
                config.routes.before("*", ctx -> {
                    if ("https".equals(ipResolver.scheme(ctx))) {
                        ctx.header("Strict-Transport-Security",
                                "max-age=" + cfg.getHstsMaxAge() + "; includeSubDomains");
                    }
                });
            }
        });

        // Custom pages are only wired for these seven statuses. They are registered on the built
        // app, after the create callback has run.
        for (int status : List.of(400, 401, 403, 404, 500, 502, 503)) {
            app.unsafe.routes.error(status, ctx -> serveErrorPage(ctx, errorsFolder, status));
        }

        // Set before start so that permission checks work once requests arrive; stop(boolean)
        // resets it to null.
        WebPermissions.setService(authService);

        // Listeners receive the configured app before it starts listening.
        Bukkit.getPluginManager().callEvent(new WebServerReadyEvent(app));

        try {
            // A bind failure is only logged. javalin stays null and startTime stays 0, so
            // isRunning reports false.
            app.start(cfg.getHost(), cfg.getPort());
            this.javalin = app;
            startTime.set(System.currentTimeMillis());

            plugin.getLogger().info("Web server is running at http://" + cfg.getHost() + ":" + cfg.getPort() + "/");

            if (cfg.isSslEnabled() && sslKeystore != null) {
                plugin.getLogger().info("HTTPS is running at https://" + cfg.getHost() + ":" + cfg.getSslPort() + "/");
            }
        } catch (RuntimeException e) {
            plugin.getLogger().severe("Failed to start web server on " + cfg.getHost() + ":" + cfg.getPort() + " - " + e.getMessage());
        }
    }

    /**
     * Parsing trims and lower-cases the value, so " GZip " gives GZIP; brotli, zstd, null and any
     * other value all give NONE.
     */
    private static CompressionStrategy parseCompressionStrategy(String value) {
        if (value == null) return CompressionStrategy.NONE;
        return switch (value.trim().toLowerCase()) {
            case "gzip" -> CompressionStrategy.GZIP;
            case "brotli", "zstd" -> CompressionStrategy.NONE;
            default -> CompressionStrategy.NONE;
        };
    }

    /**
     * Stops using the configured graceful timeout; forceStop below uses a zero timeout.
     */
    public void stop() {
        stop(true);
    }

    public void forceStop() {
        stop(false);
    }

    /**
     * Plugins are unloaded and the permission service is cleared even when no server is running.
     * Nulling webPluginLoader also cancels a pending Let's Encrypt start through the identity
     * check in start().
     */
    private void stop(boolean graceful) {
        if (webPluginLoader != null) {
            webPluginLoader.unloadAll();
            webPluginLoader = null;
        }
        WebPermissions.setService(null);

        if (this.javalin != null) {
            configureStopTimeout(graceful);
            try {
                // Any exception from stopping is swallowed so that the fields below are always
                // reset and a later start() can proceed.
                this.javalin.stop();
            } catch (RuntimeException ignored) {
            }
            this.javalin = null;
            this.jettyServer = null;
            startTime.set(0);
        }
    }

    /**
     * Reads the current config, which may differ from the one used at start. Graceful with an
     * enabled positive timeout uses that timeout in ms; every other case uses 0.
     */
    private void configureStopTimeout(boolean graceful) {
        Server server = jettyServer;
        if (server == null) return;
        WebServerConfig cfg = configManager.getConfig();
        WebServerConfig.GracefulShutdownSettings gs = cfg.getGracefulShutdown();
        boolean gracefulEnabled = gs != null && gs.enabled() && gs.timeoutMillis() > 0;
        long timeout = (graceful && gracefulEnabled) ? gs.timeoutMillis() : 0L;
        try {
            server.setStopTimeout(timeout);
        } catch (Exception ignored) {
        }
    }

    public boolean isRunning() {
        return javalin != null;
    }

    public List<String> getLoadedWebPlugins() {
        // Returns a new empty list when no loader exists, for example before start or after stop.
        return webPluginLoader != null ? webPluginLoader.getLoadedNames() : new ArrayList<>();
    }

    public long getUptimeMillis() {
        return startTime.get() == 0 ? 0 : System.currentTimeMillis() - startTime.get();
    }

    /**
     * Returns null when SSL is off; otherwise SslManager decides, and it may return null on
     * failure. For the letsencrypt provider, start() calls this from an async task.
     */
    private File resolveSslKeystore(WebServerConfig cfg) {
        if (!cfg.isSslEnabled()) return null;
        File keystore = new File(plugin.getDataFolder(), cfg.getSslKeystore());
        return new SslManager(plugin).resolveKeystore(
                keystore,
                cfg.getSslPassword(),
                cfg.getSslKeystoreType(),
                cfg.getSslProvider(),
                cfg.getSslCommonName(),
                cfg.getSslValidityDays(),
                cfg.isSslAutoGenerate(),
                cfg.getSslDomain(),
                cfg.getSslEmail(),
                cfg.isSslStaging(),
                cfg.getSslChallengePort()
        );
    }

    /**
     * Creates the folder and a default index.html only when they are missing, so an existing index
     * is never overwritten; a failed write is silently ignored.
     */
    private void ensureWebFolder(File webFolder) {
        if (!webFolder.exists() && !webFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create the Web folder at " + webFolder.getAbsolutePath());
            return;
        }
        if (!webFolder.isDirectory()) {
            plugin.getLogger().warning("Web path is not a directory: " + webFolder.getAbsolutePath());
            return;
        }
        File index = new File(webFolder, "index.html");
        if (!index.exists()) {
            try {
                Files.writeString(index.toPath(), buildDefaultIndex());
            } catch (IOException ignored) {
            }
        }
    }

    private String buildDefaultIndex() {
        return """
                <!doctype html>
                <html lang="en">
                <head>
                  <meta charset="utf-8">
                  <title>SolraTia</title>
                </head>
                <body>
                  <h1>Thank you for using SolraTia</h1>
                  <p>Your embedded Javalin web server is up and running.</p>
                  <p>This page was generated automatically. To make your own site, replace index.html in the Web folder and run /solratia reload.</p>
                  <h2>Need Help?</h2>
                  <p>
                    The SolraTia wiki contains guides for installation, configuration,
                    HTTPS, custom error pages, APIs, plugins, and more:
                  </p>
                  <p>
                    <a href="https://solratia-docs.example/wiki">
                      SolraTia Wiki
                    </a>
                  </p>
                </body>
                </html>
                """;
    }

    /**
     * A failure is only logged, and serveErrorPage then finds no file and just sets the status.
     */
    private void ensureErrorsFolder(File errorsFolder) {
        if (!errorsFolder.exists() && !errorsFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create the Errors folder at " + errorsFolder.getAbsolutePath());
        }
    }

    /**
     * Looks for "<status>.html" in the errors folder, e.g. 404.html, and sends it as UTF-8 HTML.
     * If the file is missing or unreadable the body is left unchanged, and the status is
     * re-applied in every case.
     */
    private void serveErrorPage(Context ctx, File errorsFolder, int statusCode) {
        File errorFile = new File(errorsFolder, statusCode + ".html");
        if (errorFile.exists() && errorFile.isFile()) {
            try {
                String content = new String(Files.readAllBytes(errorFile.toPath()), StandardCharsets.UTF_8);
                ctx.contentType("text/html; charset=utf-8");
                ctx.result(content);
            } catch (IOException e) {
                plugin.getLogger().warning("Could not read error page " + errorFile.getName() + ": " + e.getMessage());
            }
        }
        ctx.status(statusCode);
    }
}

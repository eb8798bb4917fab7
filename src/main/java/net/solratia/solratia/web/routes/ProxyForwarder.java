package net.solratia.solratia.web.routes;

import io.javalin.http.Context;

import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Set;

import net.solratia.solratia.SolraTia;
import net.solratia.solratia.web.security.SecurityConfig;

/**
 * Forwards incoming requests to an upstream HTTP service using the JDK's
 * {@link HttpClient}.
 *
 * <ul>
 *   <li>{@code target}: {@code "http[s]://host[:port]"} base of the upstream.
 *       A path may also be included; it is placed before the inbound path.</li>
 *   <li>{@code timeoutMillis}: timeout of each upstream request.</li>
 *   <li>{@code stripPrefix}: when true, the matched path is removed from
 *       {@code ctx.path()} before it is appended to the target.</li>
 * </ul>
 *
 * <p>Hop-by-hop headers, {@code Host}, {@code Content-Length}, {@code Expect} and credential
 * headers ({@code Authorization}, {@code X-Api-Key}, {@code Cookie},
 * {@code Set-Cookie}) are not forwarded upstream. Hop-by-hop headers,
 * {@code Content-Length}, {@code Set-Cookie} and {@code WWW-Authenticate}
 * are not copied back from the response.</p>
 *
 * <p>Requests to localhost, Docker host aliases and private IP addresses are
 * rejected.</p>
 */
public final class ProxyForwarder {

    /** Request headers that are not forwarded upstream. */
    private static final Set<String> STRIPPED_REQUEST_HEADERS = Set.of(
            "connection", "keep-alive", "proxy-authenticate", "proxy-authorization",
            "te", "trailers", "transfer-encoding", "upgrade",
            "host", "content-length", "expect",
            "x-api-key", "authorization", "cookie", "set-cookie"
    );

    /**
     * Content-Length and Transfer-Encoding are dropped because the upstream body is fully buffered
     * and Javalin writes its own framing.
     */
    private static final Set<String> STRIPPED_RESPONSE_HEADERS = Set.of(
            "connection", "keep-alive", "proxy-authenticate", "proxy-authorization",
            "te", "trailers", "transfer-encoding", "upgrade",
            "content-length", "set-cookie", "www-authenticate"
    );

    /** Hosts that are always blocked, even if not in a private IP range. */
    private static final Set<String> BLOCKED_HOST_PREFIXES = Set.of(
            "localhost", "host.docker.internal"
    );

    private final SolraTia plugin;
    private final String target;
    private final int timeoutMillis;
    private final boolean stripPrefix;
    private final String matchedPath;
    private final String targetLower;
    private final HttpClient client;

    public ProxyForwarder(SolraTia plugin, String target, int timeoutMillis,
                          boolean stripPrefix, String matchedPath) {
        this.plugin = plugin;
        this.target = target.endsWith("/") ? target.substring(0, target.length() - 1) : target;
        this.timeoutMillis = timeoutMillis;
        this.stripPrefix = stripPrefix;
        this.matchedPath = matchedPath;
        this.targetLower = this.target.toLowerCase();
        // The connect timeout is fixed at 10 s, separate from timeoutMillis, which bounds each
        // whole request. NORMAL follows redirects except from https to http.
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    public void handle(Context ctx) {
        // Validate target scheme
        if (!targetLower.startsWith("https://") && !targetLower.startsWith("http://")) {
            ctx.status(400)
               .result("Bad request: invalid upstream URL scheme.");
            return;
        }

        String upstreamPath = computeUpstreamPath(ctx);
        URI uri;
        try {
            // URI.create throws IllegalArgumentException on illegal characters, e.g. a raw space
            // in the path or query.
            uri = URI.create(target + upstreamPath);
        } catch (Exception e) {
            ctx.status(400).result("Bad request: invalid upstream URL.");
            return;
        }

        // Validate the target host is not localhost, private, or reserved IP.
        String host = uri.getHost();
        // getHost is null when the authority cannot be parsed as a server host name.
        if (host == null || host.isEmpty()) {
            ctx.status(400).result("Bad request: invalid upstream URL.");
            return;
        }
        String normalizedHost = host.toLowerCase().trim();
        for (String blocked : BLOCKED_HOST_PREFIXES) {
            // Matches the name itself or the name followed by a dot, e.g. both "localhost" and
            // "localhost.example" are refused.
            if (normalizedHost.equals(blocked) || normalizedHost.startsWith(blocked + ".")) {
                plugin.getLogger().warning("Blocked SSRF attempt to " + host + " from " + ctx.ip());
                ctx.status(403).result("Forbidden: access to internal services is not allowed.");
                return;
            }
        }
        // Reject private, loopback, link-local, and other reserved IP addresses.
        if (SecurityConfig.isPrivateIpAddress(normalizedHost)
                || SecurityConfig.isPrivateIpAddress(normalizedHost + ".0")) {
            plugin.getLogger().warning("Blocked SSRF attempt to private IP " + host + " from " + ctx.ip());
            ctx.status(403).result("Forbidden: access to internal services is not allowed.");
            return;
        }

        try {
            // The inbound method is passed through unchanged, so HEAD and OPTIONS reach the
            // upstream as such.
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofMillis(timeoutMillis))
                    .method(ctx.method().toString(), bodyPublisher(ctx));

            // The HTTP client derives the Host header from the URI itself.
            copyRequestHeaders(ctx, requestBuilder);

            HttpResponse<byte[]> upstream = client.send(
                    requestBuilder.build(),
                    HttpResponse.BodyHandlers.ofByteArray()
            );

            // The body is set only when non-empty, so an empty upstream body leaves the result
            // unset.
            copyResponseHeaders(ctx, upstream);
            ctx.status(upstream.statusCode());
            byte[] body = upstream.body();
            if (body != null && body.length > 0) {
                ctx.result(body);
            }
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the server thread still see the interruption.
            Thread.currentThread().interrupt();
            ctx.status(504).result("Gateway timeout.");
        } catch (ConnectException | UnknownHostException e) {
            plugin.getLogger().warning("Proxy forward to " + uri + " failed: "
                    + e.getClass().getSimpleName());
            ctx.status(502).result("Bad gateway.");
        } catch (Exception e) {
            plugin.getLogger().warning("Proxy forward to " + uri + " failed: "
                    + e.getClass().getSimpleName());
            ctx.status(502).result("Bad gateway.");
        }
    }

    private String computeUpstreamPath(Context ctx) {
        String path = ctx.path();
        String suffix;
        if (stripPrefix && path.startsWith(matchedPath)) {
            suffix = path.substring(matchedPath.length());
        } else {
            suffix = path;
        }
        // Preserve the query string.
        String query = ctx.queryString();
        // An exact match leaves an empty suffix, which becomes "/".
        String pathWithQuery = suffix.startsWith("/") ? suffix : "/" + suffix;
        if (query != null && !query.isBlank()) {
            pathWithQuery = pathWithQuery + "?" + query;
        }
        return pathWithQuery;
    }

    private HttpRequest.BodyPublisher bodyPublisher(Context ctx) {
        // The whole inbound body is read into memory. An empty body sends no body at all.
        byte[] body = ctx.bodyAsBytes();
        if (body == null || body.length == 0) {
            return HttpRequest.BodyPublishers.noBody();
        }
        return HttpRequest.BodyPublishers.ofByteArray(body);
    }

    private void copyRequestHeaders(Context ctx, HttpRequest.Builder requestBuilder) {
        // HttpRequest.Builder.header throws IllegalArgumentException for restricted headers such
        // as Host, Connection, Content-Length, Expect and Upgrade. Their names must stay in the
        // stripped set.
        ctx.headerMap().forEach((name, value) -> {
            if (STRIPPED_REQUEST_HEADERS.contains(name.toLowerCase())) return;
            requestBuilder.header(name, value);
        });
    }

    private void copyResponseHeaders(Context ctx, HttpResponse<byte[]> response) {
        response.headers().map().forEach((name, values) -> {
            if (STRIPPED_RESPONSE_HEADERS.contains(name.toLowerCase())) return;
            for (String value : values) {
                ctx.header(name, value);
            }
        });
    }
}

package net.solratia.solratia.web.security;

import io.javalin.http.Context;

import java.util.List;

import net.solratia.solratia.config.WebServerConfig;

/**
 * Resolves the originating client IP for an HTTP request, optionally honouring
 * {@code X-Forwarded-For} from a trusted reverse proxy.
 * <p>
 * The real client IP is resolved once per request and memoized in a request
 * attribute, so every security component shares the same value.
 */
public final class ClientIpResolver {

    private static final String ATTR_IP = "solratia.clientIp";
    private static final String ATTR_SCHEME = "solratia.clientScheme";

    /** Maximum number of proxy hops we are willing to walk through {@code X-Forwarded-For}. */
    private static final int MAX_PROXY_HOPS = 20;

    private final WebServerConfig.ReverseProxySettings reverseProxy;

    public ClientIpResolver(WebServerConfig config) {
        // A missing reverse-proxy section becomes "disabled, no trusted proxies", so the rest of
        // the class never null-checks this field.
        this.reverseProxy = config.getReverseProxy() != null
                ? config.getReverseProxy()
                : new WebServerConfig.ReverseProxySettings(false, List.of());
    }

    /** Resolve the originating client IP for the current request (memoized). */
    public String clientIp(Context ctx) {
        // The first call in a request resolves the IP and stores it in the request attribute.
        // Later calls from the filters, the log lines and the rate-limit key all reuse it, so they
        // agree on one value.
        String cached = ctx.attribute(ATTR_IP);
        if (cached != null) return cached;

        String resolved = resolveIp(ctx);
        ctx.attribute(ATTR_IP, resolved);
        return resolved;
    }

    /**
     * Resolve the scheme ({@code http}/{@code https}) the original client used,
     * honouring {@code X-Forwarded-Proto} from a trusted reverse proxy.
     */
    public String scheme(Context ctx) {
        String cached = ctx.attribute(ATTR_SCHEME);
        if (cached != null) return cached;

        String resolved = resolveScheme(ctx);
        ctx.attribute(ATTR_SCHEME, resolved);
        return resolved;
    }

    // ── Resolution ───────────────────────────────────────────────────────────

    /**
     * Resolve the originating client IP: the right-most {@code X-Forwarded-For}
     * hop that is not a trusted proxy. With no trusted proxies configured (or when
     * the socket peer is not trusted), the direct socket IP is used.
     */
    private String resolveIp(Context ctx) {
        String socketIp = ctx.ip();

        // Without a trusted proxy list there is nothing to honour, even when
        // reverse-proxy mode is on: trusting empty = no one.
        if (!reverseProxy.enabled()
                || reverseProxy.trustedProxies() == null
                || reverseProxy.trustedProxies().isEmpty()) return socketIp;
        // Only trust XFF when the direct peer is an allowed proxy
        if (!isTrustedProxy(socketIp)) return socketIp;

        String header = ctx.header("X-Forwarded-For");
        if (header == null || header.isBlank()) return socketIp;

        // Bound the number of hops we are willing to walk to avoid pathological headers.
        String[] hops = header.split(",");
        // An over-long header is ignored as a whole, not cut short, and the socket IP is used.
        // Blank entries between commas count toward the limit.
        if (hops.length > MAX_PROXY_HOPS) return socketIp;

        // Walk right-to-left, skipping hops that are trusted proxies.
        for (int i = hops.length - 1; i >= 0; i--) {
            String hop = hops[i].trim();
            if (hop.isEmpty()) continue;
            // If the first untrusted hop is a private address, the socket IP is returned instead
            // of that hop.
            if (!isTrustedProxy(hop)) return SecurityConfig.isPrivateIpAddress(hop) ? socketIp : hop;
            // Hop is a trusted proxy — continue back to the client's own hop
        }
        // Every hop was a trusted proxy or blank.
        return socketIp;
    }

    /** Resolve the client scheme, honouring {@code X-Forwarded-Proto} from a trusted proxy. */
    private String resolveScheme(Context ctx) {
        String javalinScheme = ctx.scheme();

        // X-Forwarded-Proto is honoured only when the direct peer is a trusted proxy.
        if (!reverseProxy.enabled() || !isTrustedProxy(ctx.ip())) return javalinScheme;

        String forwardedProto = ctx.header("X-Forwarded-Proto");
        if (forwardedProto != null && !forwardedProto.isBlank()) {
            String proto = forwardedProto.trim().toLowerCase();

            // A value that starts with "http" resolves to "https" if it contains "https" anywhere,
            // so "https, http" gives "https". Any other value falls back to Javalin's own scheme.
            if (proto.startsWith("https") || proto.startsWith("http")) return proto.contains("https") ? "https" : "http";
        }

        return javalinScheme;
    }

    /**
     * Whether {@code ip} is an allowed reverse proxy: either every peer is
     * trusted, or the trusted list contains an entry matching {@code ip}.
     */
    private boolean isTrustedProxy(String ip) {
        // The trust-everyone setting skips list matching entirely.
        if (reverseProxy.trustsEveryone()) return true;
        return IpMatcher.matchesAny(ip, reverseProxy.trustedProxies());
    }
}

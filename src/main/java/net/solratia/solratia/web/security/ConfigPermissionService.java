package net.solratia.solratia.web.security;

import io.javalin.http.Context;
import io.javalin.security.BasicAuthCredentials;

import java.util.List;

import net.solratia.solratia.config.WebServerConfig;

/**
 * {@link PermissionService} backed by {@code config.yml}. Requests authenticate
 * by an API key sent in the configured {@code api-key-header} (default
 * {@code X-API-Key}), or by a {@code ?api-key=} query parameter, matched
 * against {@code webserver.auth.keys}. HTTP Basic auth is accepted when
 * {@code webserver.auth.basic.enabled} is on. Other plugins replace this via
 * {@link WebPermissions#setService(PermissionService)}.
 */
public final class ConfigPermissionService implements PermissionService {

    private final WebServerConfig.AuthSettings auth;

    public ConfigPermissionService(WebServerConfig config) {
        // A missing auth section means auth is off, the default header is used, there are no keys
        // and Basic auth is off, so the Basic credentials are never consulted.
        this.auth = config.getAuth() != null ? config.getAuth() : new WebServerConfig.AuthSettings(false, "X-API-Key", List.of(), false, "", "", List.of());
    }

    @Override
    public String apiKey(Context ctx) {
        String presented = extractApiKey(ctx);
        
        // A missing or blank key never matches, even when a configured key is blank.
        if (presented == null || presented.isBlank()) return null;

        // Null entries in the key list are skipped. On a match the presented string is returned,
        // not the key entry.
        for (WebServerConfig.ApiKey key : auth.keys()) {
            if (key == null) continue;
            // Constant-time comparison of each configured key
            if (SecurityUtils.constantTimeEquals(presented, key.key())) return presented;
        }
        return null;
    }

    @Override
    public boolean isAuthenticated(Context ctx) {
        // Valid Basic credentials count as authenticated even when no API key is sent.
        return apiKey(ctx) != null || matchesBasicAuth(ctx);
    }

    @Override
    public boolean hasPermission(Context ctx, String permission) {
        // Basic auth is admin-level: it passes every permission. Like the API key,
        // it is validated with a constant-time comparison against the configured
        // username and password.
        if (matchesBasicAuth(ctx)) {
            return true;
        }

        String presented = extractApiKey(ctx);
        // extractApiKey returns null for blank values, so this check also covers blank keys.
        if (presented == null) return false;

        for (WebServerConfig.ApiKey key : auth.keys()) {
            if (key == null) continue;
            // The first configured key equal to the presented one decides. A later duplicate with
            // different permissions is never consulted.
            if (SecurityUtils.constantTimeEquals(presented, key.key())) return key.hasPermission(permission);
        }
        return false;
    }

    /** Whether the request carries Basic credentials matching the configured username and password. */
    private boolean matchesBasicAuth(Context ctx) {
        if (!auth.basicEnabled()) return false;

        BasicAuthCredentials creds = ctx.basicAuthCredentials();
        if (creds == null) return false;

        // Nulls on either side become "" so constantTimeEquals never receives null. Both
        // comparisons run before the &&, so a wrong username and a wrong password take the same
        // path.
        boolean usernameOk = SecurityUtils.constantTimeEquals(creds.getUsername() != null ? creds.getUsername() : "", auth.basicUsername() != null ? auth.basicUsername() : "");
        boolean passwordOk = SecurityUtils.constantTimeEquals(creds.getPassword() != null ? creds.getPassword() : "", auth.basicPassword() != null ? auth.basicPassword() : "");
        return usernameOk && passwordOk;
    }

    /**
     * Extract the API key presented by the client: the configured
     * {@code api-key-header} wins, then the {@code ?api-key=} query param.
     */
    private String extractApiKey(Context ctx) {
        String headerName = auth.apiKeyHeader();
        // A blank configured header name falls back to X-API-Key.
        if (headerName == null || headerName.isBlank()) headerName = "X-API-Key";

        String header = ctx.header(headerName);
        // The header wins over the query parameter when both are present. Both values are trimmed.
        if (header != null && !header.isBlank()) return header.trim();

        String query = ctx.queryParam("api-key");
        return (query != null && !query.isBlank()) ? query.trim() : null;
    }
}

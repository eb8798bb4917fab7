package net.solratia.solratia.web.security;

import io.javalin.http.Context;

/**
 * Pluggable permission backend for the web API routes.
 * {@link ConfigPermissionService} checks API keys against
 * {@code webserver.auth.keys}; another plugin may register a different
 * implementation via {@link WebPermissions#setService(PermissionService)}.
 * <p>
 * The methods take only the {@link Context}, so a backend can read any headers
 * or query parameters it expects.
 */
public interface PermissionService {

    /** Returns the raw API key presented by {@code ctx}, or {@code null}. */
    String apiKey(Context ctx);

    /** True if the request carries credentials the backend recognizes at all. */
    boolean isAuthenticated(Context ctx);

    /** True if the authenticated request is allowed to perform {@code permission}. */
    boolean hasPermission(Context ctx, String permission);
}

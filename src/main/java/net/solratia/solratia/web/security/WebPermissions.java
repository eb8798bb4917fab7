package net.solratia.solratia.web.security;

import io.javalin.http.Context;
import io.javalin.http.HttpResponseException;
import io.javalin.security.BasicAuthCredentials;

/**
 * Static seam used by the web API routes for permission checks. Workflow:
 * <pre>{@code
 *   // later route
 *   PermissionService auth = WebPermissions.getService();
 *   router.get("/some/route", ctx -> {
 *       if (auth == null) {
 *           ctx.status(503).result("auth not enabled.");
 *           return;
 *       }
 *       if (!auth.isAuthenticated(ctx)) {
 *           ctx.status(401).result("Invalid API key.");
 *           return;
 *       }
 *       if (!auth.hasPermission(ctx, "some.permission")) {
 *           ctx.status(403).result("Missing permission: some.permission");
 *           return;
 *       }
 *       // allowed
 *   });
 * }</pre>
 * The seam keeps the web API independent of concrete auth implementation.
 */
public final class WebPermissions {

    private static volatile PermissionService service;

    private WebPermissions() {
    }

    /** Replace the active permission backend. Pass {@code null} to disable. */
    public static void setService(PermissionService s) {
        service = s;
    }

    /** The currently-installed permission backend, or {@code null} if none. */
    public static PermissionService getService() {
        return service;
    }

    /** API key presented by {@code ctx}, or {@code null} if none was supplied. */
    public static String apiKey(Context ctx) {
        PermissionService s = service;
        return s == null ? null : s.apiKey(ctx);
    }

    /** True if the current request has credentials the backend recognizes. */
    public static boolean isAuthenticated(Context ctx) {
        PermissionService s = service;
        return s != null && s.isAuthenticated(ctx);
    }

    /** True if the current request may perform {@code permission}. */
    public static boolean hasPermission(Context ctx, String permission) {
        PermissionService s = service;
        return s != null && s.hasPermission(ctx, permission);
    }

    /**
     * Throws a typed {@link HttpResponseException} if auth is unavailable
     * (503), missing (401), or the permission is missing (403). Use inside route
     * handlers to short-circuit protected endpoints.
     */
    public static void requirePermission(Context ctx, String permission) {
        if (service == null) {
            throw new HttpResponseException(503, "Permission service is not available.");
        }

        if (!service.isAuthenticated(ctx)) {
            throw new HttpResponseException(401, "Authentication required.");
        }

        if (!service.hasPermission(ctx, permission)) {
            throw new HttpResponseException(403, "Missing permission: " + permission);
        }
    }

    /**
     * HTTP Basic credentials present on {@code ctx}, or {@code null} when the
     * client sent none. A thin wrapper over Javalin's
     * {@code Context.basicAuthCredentials()}.
     */
    public static BasicAuthCredentials basicAuthCredentials(Context ctx) {
        return ctx.basicAuthCredentials();
    }
}

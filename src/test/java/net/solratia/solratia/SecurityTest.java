/*
 * Covers the web server's access rules end to end and the address helpers directly. The HTTP cases
 * configure auth, proxy routes, the IP filter with trusted reverse proxies and maintenance mode
 * through start, then check only status codes and bodies; the last two cases call IpMatcher and
 * SecurityConfig without a server.
 */
package net.solratia.solratia;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import net.solratia.solratia.web.security.IpMatcher;
import net.solratia.solratia.web.security.SecurityConfig;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SecurityTest extends PluginTest {

    @Test
    void apiKeysAndBasicAuthGuardProtectedPaths() throws Exception {
        start("""
                auth:
                  enabled: true
                  keys: [{key: secret-key}]
                  basic: {enabled: true, username: admin, password: hunter2}
                  protected-paths: [/api/info]
                """);
        var anonymous = get("/api/info");
        // A protected path without credentials answers 401 and offers a WWW-Authenticate
        // challenge.
        assertEquals(401, anonymous.statusCode());
        assertNotNull(anonymous.headers().firstValue("WWW-Authenticate").orElse(null));
        assertEquals(200, get("/api/info", "X-API-Key", "secret-key").statusCode());
        // The key is also accepted as the api-key query parameter.
        assertEquals(200, get("/api/info?api-key=secret-key").statusCode());
        assertEquals(401, get("/api/info", "Authorization", basic("admin:wrong")).statusCode());
        assertEquals(200, get("/api/info", "Authorization", basic("admin:hunter2")).statusCode());
        // /api/infox is a different path from the protected /api/info, so it is not guarded and
        // falls through to 404.
        assertEquals(404, get("/api/infox").statusCode());
    }

    @Test
    void proxyForwardsToPublicHostsOnly() throws Exception {
        // The upstream echoes method, path with query, body and the two header lists; HttpExchange
        // gives null for an absent header, so a dropped header shows as "null".
        int up = serve(request -> "upstream saw " + request.getRequestMethod() + " " + request.getRequestURI() + " "
                + new String(request.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " "
                + request.getRequestHeaders().get("X-Custom") + " " + request.getRequestHeaders().get("X-API-Key"));
        // upstream.test is a host name, not an IP literal, so the private-address check does not
        // block the first and third routes; the third points at a fresh free port with nothing
        // listening.
        start("""
                routes:
                  proxy:
                    - {path: /up, target: "http://upstream.test:%d"}
                    - {path: /loop, target: "http://127.0.0.1:%d"}
                    - {path: /down, target: "http://upstream.test:%d"}
                """.formatted(up, up, freePort()));
        var proxied = send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/up/items?page=2"))
                .PUT(HttpRequest.BodyPublishers.ofString("new item")), "X-Custom", "kept", "X-API-Key", "dropped");
        assertEquals(200, proxied.statusCode());
        // The /up prefix is stripped and the query kept; X-Custom arrives as a one-element list,
        // while X-API-Key is not forwarded.
        assertEquals("upstream saw PUT /items?page=2 new item [kept] null", proxied.body());
        // expectContinue makes the client send Expect: 100-continue first; the body must still
        // reach the upstream.
        var expecting = send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/up/items"))
                .expectContinue(true).POST(HttpRequest.BodyPublishers.ofString("big item")));
        assertEquals("upstream saw POST /items big item null null", expecting.body());
        assertEquals(403, get("/loop/items").statusCode());
        // Nothing listens behind /down, so the failed connection becomes 502.
        assertEquals(502, get("/down/items").statusCode());
    }

    @Test
    void ipFilterUsesForwardedClientFromTrustedProxy() throws Exception {
        start("""
                ip-filter: {enabled: true, mode: blacklist, blacklist: [203.0.113.0/24]}
                reverse-proxy: {enabled: true, trusted-proxies: [127.0.0.1, 10.0.0.0/8]}
                maintenance: {enabled: true, exempt-ips: [198.51.100.7]}
                auth: {enabled: true, keys: [{key: k}], protected-paths: [/api/info]}
                """);
        assertEquals(403, get("/api/health", "X-Forwarded-For", "203.0.113.7").statusCode());
        assertEquals(403, get("/api/health", "X-Forwarded-For", "203.0.113.7, 10.0.0.5").statusCode());
        // The blacklist answers 403 before auth could answer 401 on the protected path.
        assertEquals(403, get("/api/info", "X-Forwarded-For", "203.0.113.7").statusCode());
        // The exemption is checked against the resolved client address, so this forwarded address
        // gets past maintenance.
        assertEquals(200, get("/api/health", "X-Forwarded-For", "198.51.100.7").statusCode());
        writeConfig("""
                ip-filter: {enabled: true, mode: blacklist, blacklist: [203.0.113.0/24]}
                reverse-proxy: {enabled: true, trusted-proxies: [10.9.9.9]}
                """);
        command("solratia reload");
        assertEquals(200, get("/api/health", "X-Forwarded-For", "203.0.113.7").statusCode());
    }

    @Test
    void ipPatternsAreExactAddressesOrCidrRanges() {
        assertTrue(IpMatcher.matches("203.0.113.7", "203.0.113.0/24"));
        assertFalse(IpMatcher.matches("203.0.114.7", "203.0.113.0/24"));
        assertTrue(IpMatcher.matches("2001:db8::42", "2001:db8::/32"));
        // The prefixes differ in the 32nd bit, which lies inside the 33 bits compared.
        assertFalse(IpMatcher.matches("2001:db9::42", "2001:db8::/33"));
        assertTrue(IpMatcher.matches("198.51.100.7", "198.51.100.7"));
        // An IPv4 address does not match an IPv6 range, even the one covering every IPv6 address.
        assertFalse(IpMatcher.matches("198.51.100.7", "::/0"));
        // A non-numeric prefix length makes the pattern match nothing instead of throwing.
        assertFalse(IpMatcher.matches("198.51.100.7", "198.51.100.0/x"));
    }

    @Test
    void privateAddressesAreIpLiteralsInReservedRanges() {
        for (String ip : List.of("0.0.0.0", "10.1.2.3", "100.64.0.1", "127.0.0.1", "169.254.1.1", "172.31.255.255",
                "192.168.1.1", "::", "::1", "[::1]", "fd12::1", "fe80::1")) {
            assertTrue(SecurityConfig.isPrivateIpAddress(ip), ip);
        }
        for (String host : List.of("8.8.8.8", "172.32.0.1", "100.128.0.1", "2001:db8::1", "[2001:db8::1]",
                "upstream.test", "", "300.1.1.1")) {
            assertFalse(SecurityConfig.isPrivateIpAddress(host), host);
        }
        assertFalse(SecurityConfig.isPrivateIpAddress(null));
    }

    private static String basic(String credentials) {
        // Basic credentials are user:password in Base64 after the scheme name.
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}

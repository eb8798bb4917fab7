package net.solratia.solratia.web.security;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Address rules shared by the proxy, the config validation and the client IP
 * resolver.
 */
public final class SecurityConfig {

    private static final Pattern IPV4_LITERAL = Pattern.compile(
            "(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)){3}");
    private static final Pattern IPV6_LITERAL = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

    /** Private, loopback, link-local and unspecified ranges. */
    private static final List<String> PRIVATE_RANGES = List.of(
            "0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8",
            "169.254.0.0/16", "172.16.0.0/12", "192.168.0.0/16",
            "::/128", "::1/128", "fc00::/7", "fe80::/10");

    private SecurityConfig() {
    }

    /**
     * Whether {@code host} is an IP literal (IPv6 with or without brackets) in
     * a private, loopback, link-local or unspecified range. Host names are
     * never resolved: they are not private.
     */
    public static boolean isPrivateIpAddress(String host) {
        if (host == null) return false;
        String ip = host.trim();
        if (ip.startsWith("[") && ip.endsWith("]")) ip = ip.substring(1, ip.length() - 1);
        if (!IPV4_LITERAL.matcher(ip).matches() && !IPV6_LITERAL.matcher(ip).matches()) return false;
        return IpMatcher.matchesAny(ip, PRIVATE_RANGES);
    }
}

package net.solratia.solratia.web.security;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Matches a client IP against a pattern that is either an exact IP or a CIDR
 * range. Supports both IPv4 ({@code 10.0.0.0/8}) and IPv6
 * ({@code fd00::/8}) via {@link InetAddress} byte-level bitmask matching.
 */
public final class IpMatcher {

    private IpMatcher() {}

    /** Whether {@code ip} equals or falls inside any of {@code patterns}. */
    public static boolean matchesAny(String ip, Iterable<String> patterns) {
        if (ip == null || patterns == null) return false;

        for (String pattern : patterns) {
            if (matches(ip, pattern)) return true;
        }

        return false;
    }

    /** Whether {@code ip} equals {@code pattern} or falls inside it as a CIDR range. */
    public static boolean matches(String ip, String pattern) {
        if (ip == null || pattern == null) return false;

        String target = pattern.trim();
        String address = ip.trim();
        if (address.isEmpty() || target.isEmpty()) return false;

        // Exact match (covers plain IPs and non-parseable hostnames)
        if (address.equalsIgnoreCase(target)) return true;

        int slash = target.indexOf('/');
        if (slash < 0) return false;

        try {
            String networkPart = target.substring(0, slash);
            int prefix = Integer.parseInt(target.substring(slash + 1).trim());

            InetAddress network = InetAddress.getByName(networkPart);
            InetAddress client = InetAddress.getByName(address);

            if (network.getClass() != client.getClass()) return false;

            if (network instanceof Inet4Address) return matchesIpv4(toInt(network.getAddress()), toInt(client.getAddress()), prefix);
            if (network instanceof Inet6Address) return matchesIpv6(network.getAddress(), client.getAddress(), prefix);
        } catch (UnknownHostException | NumberFormatException ignored) {
            return false;
        }

        return false;
    }

    private static int toInt(byte[] bytes) {
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3]  & 0xff);
    }

    private static boolean matchesIpv4(int network, int client, int prefix) {
        if (prefix <= 0) return true;
        if (prefix >= 32) return network == client;

        int mask = -1 << (32 - prefix);
        return (network & mask) == (client & mask);
    }

    private static boolean matchesIpv6(byte[] network, byte[] client, int prefix) {
        if (prefix <= 0) return true;

        int fullBytes = prefix / 8;
        int leftoverBits = prefix % 8;

        for (int i = 0; i < fullBytes; i++) {
            if (i >= client.length) return false;
            if (network[i] != client[i]) return false;
        }

        if (leftoverBits == 0 || fullBytes >= client.length) return true;

        int mask = (0xff << (8 - leftoverBits)) & 0xff;
        return (network[fullBytes] & mask) == (client[fullBytes] & mask);
    }

}

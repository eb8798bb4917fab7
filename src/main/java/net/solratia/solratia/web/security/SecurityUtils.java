package net.solratia.solratia.web.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Credential helpers for the permission services. */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /** Compares the UTF-8 bytes of {@code a} and {@code b} in constant time; false when either is null. */
    static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}

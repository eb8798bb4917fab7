// Stand-in for the Paper API, not Paper: only the members SolraTia calls.
package org.bukkit.util;

import java.util.Collection;

public final class StringUtil {

    private StringUtil() {
    }

    /** Adds each of {@code originals} that starts with {@code token}, ignoring case, to {@code collection}. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals, T collection) {
        for (String candidate : originals) {
            // Null token gives NullPointerException here; Paper's throws IllegalArgumentException.
            if (candidate.regionMatches(true, 0, token, 0, token.length())) {
                collection.add(candidate);
            }
        }
        return collection;
    }
}

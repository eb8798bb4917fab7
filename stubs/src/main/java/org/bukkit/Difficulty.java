// Stand-in for the Paper API, not Paper: only the members SolraTia calls.
package org.bukkit;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}

// Stand-in for the Paper API, not Paper: only the members SolraTia calls.
package org.bukkit.event;

public interface Listener {
}

// Stand-in for the Paper API, not Paper: only the members SolraTia calls.
package org.bukkit.scheduler;

public interface BukkitTask {
}

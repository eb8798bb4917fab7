// Stand-in for the Paper API, not Paper: only the members SolraTia calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /** Runs {@code task} on the main server thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs {@code task} on a worker thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}

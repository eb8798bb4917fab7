// Stand-in for the Paper API, not Paper: only the members SolraTia calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    String getName();

    String getVersion();

    String getBukkitVersion();

    boolean getOnlineMode();

    /** Ticks per second over the last 1, 5 and 15 minutes. */
    double[] getTPS();

    /** Durations of the last 100 ticks, in nanoseconds. */
    long[] getTickTimes();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    List<World> getWorlds();
}

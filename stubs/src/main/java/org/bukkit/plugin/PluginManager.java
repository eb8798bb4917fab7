// Stand-in for the Paper API, not Paper: only the members SolraTia calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    /** Hands {@code event} to every registered listener method that takes it. */
    void callEvent(Event event);

    /** Registers the {@code @EventHandler} methods of {@code listener}. */
    void registerEvents(Listener listener, Plugin plugin);
}

// Stand-in for the Paper API, not Paper: only the members SolraTia calls.
package org.bukkit.event;

/** Each event type's handler list; the stand-in's PluginManager keeps the listeners itself. */
public class HandlerList {
}

// Stand-in for the Paper API, not Paper: only the members SolraTia calls.
package org.bukkit.configuration;

/** A nested section of a configuration, as {@code get} returns it. */
public interface ConfigurationSection {
}

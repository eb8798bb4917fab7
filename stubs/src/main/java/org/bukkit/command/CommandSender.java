// Stand-in for the Paper API, not Paper: only the members SolraTia calls.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);
}

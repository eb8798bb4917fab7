/*
 * Handles the /solratia command by matching the first argument, case-insensitively, to subcommands
 * that report server info, reload config, start or stop the web server, list web plugins, and
 * clone or pull git repositories. It also supplies tab completion for subcommand names and for
 * cloned repository folders. The web server manager is fetched from the plugin on each command. A
 * single GitManager, built in the constructor, serves clone, pull and pull completion alike. Git
 * work runs in an asynchronous scheduler task that sends its result string to the sender when it
 * finishes.
 */
package net.solratia.solratia.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.solratia.solratia.SolraTia;
import net.solratia.solratia.web.WebServerManager;
import net.solratia.solratia.web.git.GitManager;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.util.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SolraTiaCommand implements CommandExecutor, TabCompleter {

    /**
     * Offered by tab completion only, so each entry must stay in step with a case label in the
     * switch below.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "info", "reload", "start", "stop", "forcestop", "plugins", "clone", "pull");

    private final SolraTia plugin;
    private final GitManager gitManager;

    public SolraTiaCommand(SolraTia plugin) {
        this.plugin = plugin;
        // Built once per command object, so command execution and tab completion share the same
        // manager.
        this.gitManager = new GitManager(plugin);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // A bare /solratia prints usage; returning true stops Bukkit from also printing the
        // plugin.yml usage text.
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        WebServerManager web = plugin.getWebServerManager();

        // Lowercasing lets "START" match "start"; any unknown word falls to the default branch and
        // prints usage.
        switch (args[0].toLowerCase()) {
            case "info" -> {
                Map<String, Object> info = plugin.getServerInfo();
                sender.sendMessage("§6--- SolraTia Info ---");
                info.forEach((key, value) -> sender.sendMessage("§7" + key + ": §f" + value));
            }
            case "reload" -> {
                plugin.getConfigManager().reload();
                // The server is stopped on every reload but restarted only when auto-start is on,
                // so with auto-start off it stays stopped afterwards.
                web.stop();
                if (plugin.getConfigManager().getConfig().isAutoStart()) {
                    web.start();
                    sender.sendMessage("§aSolraTia reloaded and restarted.");
                } else {
                    sender.sendMessage("§aSolraTia reloaded. (auto-start is off - use /solratia start)");
                }
            }
            case "start" -> {
                if (web.isRunning()) {
                    sender.sendMessage("§eThe web server is already running.");
                    return true;
                }
                web.start();
                // Read after start() returns. A Let's Encrypt setup may still be acquiring its
                // certificate in the background, so not running yet is not reported as a failure
                // in that case.
                boolean isLetsEncrypt = plugin.getConfigManager().getConfig().isSslEnabled()
                        && "letsencrypt".equalsIgnoreCase(plugin.getConfigManager().getConfig().getSslProvider());
                if (web.isRunning()) {
                    sender.sendMessage("§aWeb server started.");
                } else if (isLetsEncrypt) {
                    sender.sendMessage("§eWeb server is starting in the background... Let's Encrypt "
                            + "certificate acquisition may take a minute. Check the console for progress.");
                } else {
                    sender.sendMessage("§cFailed to start the web server. Check the console.");
                }
            }
            case "stop" -> {
                if (!web.isRunning()) {
                    sender.sendMessage("§eThe web server is not running.");
                    return true;
                }
                web.stop();
                sender.sendMessage("§aWeb server stopped (graceful drain applied).");
            }
            case "forcestop" -> {
                if (!web.isRunning()) {
                    sender.sendMessage("§eThe web server is not running.");
                    return true;
                }
                // Unlike stop(), which the message describes as a graceful drain, this drops
                // in-flight requests.
                web.forceStop();
                sender.sendMessage("§aWeb server force-stopped (in-flight requests dropped).");
            }
            case "plugins" -> {
                List<String> plugins = web.getLoadedWebPlugins();
                if (plugins.isEmpty()) {
                    sender.sendMessage("§eNo web plugins loaded.");
                } else {
                    sender.sendMessage("§6--- Loaded web plugins ---");
                    plugins.forEach(name -> sender.sendMessage("§7- §f" + name));
                }
            }
            case "clone" -> {
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /solratia clone <url> [folder]");
                    return true;
                }
                String url = args[1];
                // With no third argument, null is passed and GitManager chooses the target folder
                // itself.
                String folder = args.length >= 3 ? args[2] : null;
                sender.sendMessage("§7Cloning §f" + url + "§7 in the background...");
                // The clone runs off the main server thread so a slow network does not stall the
                // tick loop. The sender is messaged from that async thread once the clone returns.
                Bukkit.getScheduler().runTaskAsynchronously(plugin,
                        () -> sender.sendMessage(gitManager.cloneRepository(url, folder)));
            }
            case "pull" -> {
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /solratia pull <folder>");
                    return true;
                }
                String folder = args[1];
                sender.sendMessage("§7Pulling latest changes for §f" + folder + "§7 in the background...");
                // Same async pattern as clone; the folder argument is passed to GitManager exactly
                // as typed.
                Bukkit.getScheduler().runTaskAsynchronously(plugin,
                        () -> sender.sendMessage(gitManager.pullRepository(folder)));
            }
            default -> sendUsage(sender);
        }

        // Always true, including after usage errors, so Bukkit never adds its own usage line.
        return true;
    }

    private void sendUsage(CommandSender sender) {
        // The version comes from the plugin's description file.
        sender.sendMessage("§6SolraTia §7- " + plugin.getDescription().getVersion());
        sender.sendMessage("§7/solratia info §f- show web server status");
        sender.sendMessage("§7/solratia reload §f- reload config & restart");
        sender.sendMessage("§7/solratia start §f- start the web server");
        sender.sendMessage("§7/solratia stop §f- stop the web server (graceful)");
        sender.sendMessage("§7/solratia forcestop §f- stop immediately (drop in-flight)");
        sender.sendMessage("§7/solratia plugins §f- list loaded web plugins");
        sender.sendMessage("§7/solratia clone <url> [folder] §f- clone a git repo into Web/");
        sender.sendMessage("§7/solratia pull <folder> §f- pull latest changes for a cloned repo");
        sender.sendMessage("§7SolraTia by Sample Dev");
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            // Keeps subcommands that start with the typed prefix, ignoring case; for example, "st"
            // yields start and stop, but not forcestop.
            StringUtil.copyPartialMatches(args[0].toLowerCase(), SUBCOMMANDS, completions);
            return completions;
        } else if (args.length == 2 && args[0].equalsIgnoreCase("pull")) {
            List<String> completions = new ArrayList<>();
            // The repository list is read from GitManager on every completion request, so newly
            // cloned folders appear without a reload.
            StringUtil.copyPartialMatches(args[1].toLowerCase(), gitManager.listClonedRepositories(), completions);
            return completions;
        }
        // An empty list, rather than null, stops Bukkit from falling back to suggesting online
        // player names.
        return new ArrayList<>();
    }
}

/*
 * Bukkit plugin entry point that loads configuration on enable, builds the web server manager from
 * it, and starts the server when auto-start is set. It then registers the "solratia" command
 * handler and runs an update check; on disable it stops the server. The config manager must be
 * loaded before the web server manager is built, because the manager receives it and the
 * auto-start flag is read from it. getServerInfo reads both objects to build an ordered status
 * map, so it relies on onEnable having run.
 */
package net.solratia.solratia;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.solratia.solratia.command.SolraTiaCommand;
import net.solratia.solratia.config.ConfigManager;
import net.solratia.solratia.config.WebServerConfig;
import net.solratia.solratia.web.WebServerManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class SolraTia extends JavaPlugin {

    /**
     * Static handle assigned at the start of onEnable; it stays null until the plugin is enabled.
     */
    private static SolraTia instance;

    private ConfigManager configManager;
    private WebServerManager webServerManager;

    @Override
    public void onEnable() {
        instance = this;

        this.configManager = new ConfigManager(this);
        // Loading has to happen here, before WebServerManager is constructed and before
        // isAutoStart is read below.
        configManager.load();

        this.webServerManager = new WebServerManager(this, configManager);

        if (configManager.getConfig().isAutoStart()) {
            webServerManager.start();
        }

        PluginCommand command = getCommand("solratia");
        // Bukkit returns null when the command is not declared in the plugin's plugin.yml, so
        // wiring is skipped in that case.
        if (command != null) {
            SolraTiaCommand solraTiaCommand = new SolraTiaCommand(this);
            command.setExecutor(solraTiaCommand);
            command.setTabCompleter(solraTiaCommand);
        }

        new UpdateChecker(this).check();
        getLogger().info("SolraTia enabled.");
    }

    @Override
    public void onDisable() {
        // Guards against disable being called when onEnable did not get as far as creating the
        // manager.
        if (webServerManager != null) webServerManager.stop();
        getLogger().info("SolraTia disabled.");
    }

    public static SolraTia getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public WebServerManager getWebServerManager() {
        return webServerManager;
    }

    public Map<String, Object> getServerInfo() {
        // LinkedHashMap keeps insertion order, so callers see the keys in the order they are put
        // below.
        Map<String, Object> info = new LinkedHashMap<>();

        info.put("plugin", getDescription().getName() + " v" + getDescription().getVersion());
        info.put("minecraft", getServer().getVersion());
        info.put("running", webServerManager.isRunning());

        // Host, port, uptime and feature details are only reported while the server is running.
        if (webServerManager.isRunning()) {
            WebServerConfig cfg = configManager.getConfig();
            info.put("host", cfg.getHost());
            info.put("port", cfg.getPort());
            // Integer division truncates, so 125999 ms of uptime is reported as 125 seconds.
            info.put("uptimeSeconds", webServerManager.getUptimeMillis() / 1000L);
            info.put("webFolder", new File(getDataFolder(), "Web").getAbsolutePath());
            List<String> webPlugins = webServerManager.getLoadedWebPlugins();
            info.put("webPlugins", webPlugins.isEmpty() ? "none" : String.join(", ", webPlugins));

            if (cfg.isSslEnabled()) {
                info.put("sslPort", cfg.getSslPort());
                info.put("https", "https://" + cfg.getHost() + ":" + cfg.getSslPort() + "/");
            }

            List<String> activeFeatures = new ArrayList<>();
            // Each optional config section is null-checked before its flag is read, so a missing
            // section counts as disabled.
            if (cfg.getMaintenance() != null && cfg.getMaintenance().enabled()) activeFeatures.add("maintenance");
            if (cfg.getIpFilter() != null && cfg.getIpFilter().enabled()) activeFeatures.add("ip-filter:" + cfg.getIpFilter().mode());
            if (cfg.getRateLimit() != null && cfg.getRateLimit().enabled()) activeFeatures.add("rate-limit");
            if (cfg.getAuth() != null && cfg.getAuth().enabled()) activeFeatures.add("auth");
            if (cfg.getReverseProxy() != null && cfg.getReverseProxy().enabled()) activeFeatures.add("reverse-proxy");
            if (cfg.getMetrics() != null && cfg.getMetrics().enabled()) activeFeatures.add("metrics:" + cfg.getMetrics().path());
            if (cfg.getWebsocket() != null && cfg.getWebsocket().echoEnabled()) activeFeatures.add("ws-echo:" + cfg.getWebsocket().echoPath());
            if (cfg.getRouteOverview() != null && cfg.getRouteOverview().enabled()) activeFeatures.add("route-overview:" + cfg.getRouteOverview().path());
            if (cfg.getThreadPool() != null && cfg.getThreadPool().enabled()) activeFeatures.add("thread-pool:" + cfg.getThreadPool().maxThreads() + "max");
            if (cfg.isUseVirtualThreads()) activeFeatures.add("virtual-threads");
            if (cfg.isHideServerVersion()) activeFeatures.add("hide-server-version");
            if (cfg.getWebFolderSettings() != null && cfg.getWebFolderSettings().precompress()) activeFeatures.add("web-folder-precompress");
            // The health endpoint is listed whenever the server is running, with no config check.
            activeFeatures.add("health:/api/health");
            info.put("activeFeatures", activeFeatures.isEmpty() ? "none" : String.join(", ", activeFeatures));
        }

        return info;
    }
}

package net.solratia.solratia;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.bukkit.Bukkit;

/**
 * Asks the {@code update-checker.url} for the latest released version (a
 * plain-text body such as {@code 1.2.0}) and logs whether it is newer than the
 * running one. Runs off the main thread; a failure is only logged.
 */
public class UpdateChecker {

    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private final SolraTia plugin;

    public UpdateChecker(SolraTia plugin) {
        this.plugin = plugin;
    }

    public void check() {
        String url = plugin.getConfig().getString("update-checker.url", "https://solratia-docs.example/latest-version");
        String running = plugin.getDescription().getVersion();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
                HttpResponse<String> response = client.send(
                        HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                String latest = response.body().trim();
                if (response.statusCode() != 200 || latest.isEmpty()) {
                    throw new IOException("HTTP " + response.statusCode() + (latest.isEmpty() ? " with a blank body" : ""));
                }
                if (isNewer(latest, running)) {
                    plugin.getLogger().warning("A new version of SolraTia is available: " + latest + " (running " + running + ")");
                } else {
                    plugin.getLogger().info("SolraTia is up to date (" + running + ").");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Could not check for updates: " + e);
            }
        });
    }

    /** Compares dot-separated version numbers part by part; "1.2" equals "1.2.0". */
    private static boolean isNewer(String latest, String running) {
        String[] a = latest.split("\\.");
        String[] b = running.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    /** The leading number of a version part ("0-SNAPSHOT" gives 0). */
    private static int number(String part) {
        return Integer.parseInt(part.replaceFirst("\\D.*", ""));
    }
}

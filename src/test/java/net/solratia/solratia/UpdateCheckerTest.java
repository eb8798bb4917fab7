/*
 * Serves a changeable version string locally and restarts the plug-in for each answer, checking
 * the three logged outcomes: newer, up to date and failure.
 */
package net.solratia.solratia;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest extends PluginTest {

    @Test
    void logsWhetherTheAnsweredVersionIsNewer() throws Exception {
        // An array element lets the server lambda read a value changed between restarts.
        String[] latest = {"1.10.0"};
        updateUrl = "http://127.0.0.1:" + serve(request -> latest[0]) + "/latest-version";
        start("");
        await(() -> log.contains("WARNING [SolraTia] A new version of SolraTia is available: 1.10.0 (running 1.0.0)"));

        // "1.0" equals the running 1.0.0 part by part, so it is not newer.
        latest[0] = "1.0";
        restart();
        await(() -> log.contains("INFO [SolraTia] SolraTia is up to date (1.0.0)."));

        // Blank trims to empty and fails despite status 200.
        latest[0] = " ";
        restart();
        await(() -> log.contains("WARNING [SolraTia] Could not check for updates: java.io.IOException: HTTP 200 with a blank body"));

        updateUrl = "http://127.0.0.1:" + freePort() + "/latest-version";
        restart();
        await(() -> log.stream().anyMatch(line -> line.startsWith("WARNING [SolraTia] Could not check for updates: ")));
        // A failed check still lets enabling finish.
        await(() -> log.contains("INFO [SolraTia] SolraTia enabled."));
    }

    private void restart() throws Exception {
        server.shutdown();
        log.clear();
        start("");
    }
}

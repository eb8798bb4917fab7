/*
 * Exercises the plug-in's lifecycle through console commands: first enable without a config,
 * config validation on reload, the info and usage answers, starting and stopping the web server,
 * reloading onto a new port, and tab completion. Each test checks the effect over HTTP or in the
 * captured log once the command returns.
 */
package net.solratia.solratia;

import java.net.ConnectException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SolraTiaTest extends PluginTest {

    @Test
    void firstEnableWritesDefaultsAndDisableStopsTheServer() throws Exception {
        // enable without writeConfig, so the plug-in writes its own default config.yml and
        // folders.
        enable();
        assertTrue(Files.readString(data().resolve("config.yml")).contains("web-plugins-folder: WebPlugins"));
        assertTrue(Files.readString(data().resolve("Web/index.html")).contains("Thank you for using SolraTia"));
        assertTrue(Files.isDirectory(data().resolve("Errors")) && Files.isDirectory(data().resolve("WebPlugins")));

        // Each value fails validation: an unknown time unit, an unsupported compression and a
        // proxy target on a private address.
        writeConfig("""
                rate-limit: {enabled: true, time-unit: FORTNIGHTS}
                compression: brotli
                routes: {proxy: [{path: /lan, target: "http://10.0.0.5:8080/"}]}
                """);
        command("solratia reload");
        for (String warning : List.of("webserver.rate-limit.time-unit must be one of SECONDS, MINUTES, HOURS, DAYS (got 'FORTNIGHTS').",
                "webserver.compression must be 'none' or 'gzip' (got 'brotli').",
                "webserver.routes.proxy[0].target points to a private/reserved address that could enable SSRF attacks.")) {
            // Validation only warns; the server still answers after the reload.
            assertTrue(log.contains("WARNING [SolraTia] Config validation: " + warning), String.join("\n", log));
        }
        assertEquals(200, get("/api/health").statusCode());
        server.shutdown();
        // Nulling the field keeps stopServer from shutting the server down again.
        server = null;
        // With nothing listening the client fails to connect instead of getting a status.
        assertThrows(ConnectException.class, () -> get("/api/health"));
    }

    @Test
    void infoAndHealth() throws Exception {
        start("");
        String info = command("solratia info");
        assertTrue(info.contains("running: true") && info.contains("port: " + port), info);
        var health = get("/api/health");
        assertEquals(200, health.statusCode());
        assertTrue(health.body().contains("\"status\":\"up\""), health.body());
    }

    @Test
    void usageForNoOrUnknownArgument() throws Exception {
        start("");
        // No subcommand and an unknown one, given with a leading slash, both get the full usage
        // text.
        for (String line : List.of("solratia", "/solratia bogus")) {
            String usage = command(line);
            assertTrue(usage.contains("/solratia info - show web server status")
                    && usage.contains("/solratia pull <folder> - pull latest changes"), usage);
        }
    }

    @Test
    void startStopAndForceStop() throws Exception {
        start("");
        assertEquals("The web server is already running.", command("solratia start"));
        // stop drains requests in flight and forcestop drops them; both close the port.
        assertEquals("Web server stopped (graceful drain applied).", command("solratia stop"));
        assertThrows(ConnectException.class, () -> get("/api/health"));
        assertEquals("The web server is not running.", command("solratia stop"));
        assertEquals("The web server is not running.", command("solratia forcestop"));
        assertEquals("Web server started.", command("solratia start"));
        assertEquals(200, get("/api/health").statusCode());
        assertEquals("Web server force-stopped (in-flight requests dropped).", command("solratia forcestop"));
        assertThrows(ConnectException.class, () -> get("/api/health"));
    }

    @Test
    void reloadServesOnTheNewPortOrStaysStopped() throws Exception {
        start("");
        int oldPort = port;
        // writeConfig reads port, so the new config names another free port.
        port = freePort();
        writeConfig("");
        assertEquals("SolraTia reloaded and restarted.", command("solratia reload"));
        assertEquals(200, get("/api/health").statusCode());
        // Pointing get back at the old port checks that the reload released it.
        port = oldPort;
        assertThrows(ConnectException.class, () -> get("/api/health"));

        // writeConfig indents this line, placing auto-start under webserver:.
        writeConfig("auto-start: false");
        assertEquals("SolraTia reloaded. (auto-start is off - use /solratia start)", command("solratia reload"));
        assertTrue(command("solratia info").contains("running: false"));
    }

    @Test
    void tabCompletesSubcommandsAndClonedFolders() throws Exception {
        start("");
        // Only folders holding a .git directory count as cloned, so assets is left out of pull
        // completion.
        Files.createDirectories(data().resolve("Web/site/.git"));
        Files.createDirectories(data().resolve("Web/assets"));
        // Subcommands are filtered by prefix, so "st" yields start and stop but not forcestop.
        assertEquals(List.of("start", "stop"), server.complete(said::add, "solratia st"));
        assertEquals(List.of("site"), server.complete(said::add, "solratia pull "));
    }
}

package net.solratia.solratia;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest extends PluginTest {

    @Test
    void logsWhetherTheAnsweredVersionIsNewer() throws Exception {
        HttpServer updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] latest = {"1.10.0"};
        updates.createContext("/latest-version", exchange -> {
            byte[] body = latest[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        updates.start();
        try {
            updateUrl = "http://127.0.0.1:" + updates.getAddress().getPort() + "/latest-version";
            start("");
            await(() -> log.contains("WARNING [SolraTia] A new version of SolraTia is available: 1.10.0 (running 1.0.0)"));

            latest[0] = "1.0";
            restart();
            await(() -> log.contains("INFO [SolraTia] SolraTia is up to date (1.0.0)."));

            latest[0] = " ";
            restart();
            await(() -> log.contains("WARNING [SolraTia] Could not check for updates: java.io.IOException: HTTP 200 with a blank body"));
        } finally {
            updates.stop(0);
        }
        updateUrl = "http://127.0.0.1:" + freePort() + "/latest-version";
        restart();
        await(() -> log.stream().anyMatch(line -> line.startsWith("WARNING [SolraTia] Could not check for updates: ")));
        await(() -> log.contains("INFO [SolraTia] SolraTia enabled."));
    }

    private void restart() throws Exception {
        server.shutdown();
        log.clear();
        start("");
    }
}

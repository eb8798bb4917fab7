/*
 * Base for the plug-in tests: each test gets a fresh temporary server folder, a config.yml under
 * plugins/SolraTia and a StandInServer that loads SolraTia from the test class loader. Root logger
 * records collect in log as "LEVEL message" and console answers in said; both are copy-on-write
 * because entries can arrive from other threads while tests read them. Call start, or writeConfig
 * then enable, before command or get; after each test stopServer shuts the server and any
 * upstreams down.
 */
package net.solratia.solratia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs SolraTia from the test classpath on the stand-in server in a temporary server folder. */
abstract class PluginTest {

    @TempDir
    Path dir;
    StandInServer server;
    /**
     * Chosen once per test instance; the port could still be taken between freePort and the server
     * binding it.
     */
    int port = freePort();
    /**
     * Nothing listens here by default, so the update check fails locally; subclasses replace it
     * before start.
     */
    String updateUrl = "http://127.0.0.1:" + freePort() + "/";
    final List<String> log = new CopyOnWriteArrayList<>();
    /** What the console sender received, clone and pull answers included. */
    final List<String> said = new CopyOnWriteArrayList<>();
    final HttpClient http = HttpClient.newHttpClient();
    private final List<HttpServer> upstreams = new ArrayList<>();

    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Only the raw message is kept, so assertions compare level name plus unformatted
            // message.
            log.add(record.getLevel() + " " + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void captureLog() {
        // On the root logger, records passed up from the plug-in's logger are captured too.
        Logger.getLogger("").addHandler(logHandler);
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.shutdown();
        upstreams.forEach(upstream -> upstream.stop(0));
        // Removing the handler stops later tests from writing into this instance's list.
        Logger.getLogger("").removeHandler(logHandler);
    }

    /** The data folder, plugins/SolraTia/. */
    Path data() {
        return dir.resolve("plugins/SolraTia");
    }

    /** Writes config.yml with host 127.0.0.1, the free port and {@code webserver} (YAML under webserver:), then enables. */
    void start(String webserver) throws IOException {
        writeConfig(webserver);
        enable();
    }

    void enable() throws IOException {
        server = new StandInServer(dir.toFile());
        server.load(getClass().getClassLoader());
    }

    void writeConfig(String webserver) throws IOException {
        Files.createDirectories(data());
        Files.writeString(data().resolve("config.yml"), "update-checker:\n  url: " + updateUrl
                + "\nwebserver:\n  host: 127.0.0.1\n  port: " + port + "\n"
                + webserver.indent(2));
    }

    /** Runs a console command; what the sender received meanwhile, colour codes stripped. */
    String command(String line) {
        // Taking the size first returns only lines added from here on; answers sent later from
        // other threads fall outside the slice.
        int from = said.size();
        server.dispatch(said::add, line);
        return String.join("\n", said.subList(from, said.size())).replaceAll("§.", "");
    }

    HttpResponse<String> get(String path, String... headers) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)), headers);
    }

    HttpResponse<String> send(HttpRequest.Builder request, String... headers) throws Exception {
        // headers is a flat name, value, name, value list, as HttpRequest.Builder.headers expects.
        if (headers.length > 0) request.headers(headers);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Starts an HTTP server on 127.0.0.1 that answers 200 with {@code answer}'s text; returns its port. */
    int serve(Answer answer) throws IOException {
        // Port 0 lets the system pick a free port, read back after start.
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            byte[] body = answer.to(exchange).getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the string length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        upstream.start();
        upstreams.add(upstream);
        return upstream.getAddress().getPort();
    }

    interface Answer {
        String to(HttpExchange request) throws IOException;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms; once 20 seconds pass with the condition still false, the assertion
        // fails the test.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    static int freePort() {
        // Binding port 0 and closing the socket yields a port that was free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

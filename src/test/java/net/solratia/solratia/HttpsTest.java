/*
 * Starts the plug-in with SSL on and checks that HTTPS answers with the keystore the plug-in uses.
 * One case lets the plug-in generate a self-signed keystore and expects plain HTTP to redirect to
 * the SSL port; the other writes a keystore with keytool first and expects the plug-in to reuse
 * it. Both read keystore.pfx with the password that ssl() puts in the config.
 */
package net.solratia.solratia;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HttpsTest extends PluginTest {

    /**
     * A second free port for HTTPS, next to the inherited plain port.
     */
    private final int sslPort = freePort();

    @Test
    void selfSignedKeystoreIsGeneratedAndHttpRedirects() throws Exception {
        start(ssl("selfsigned"));
        assertEquals(200, https().statusCode());
        var plain = get("/api/health");
        // The plain port still listens and answers 302 to the same path on the SSL port.
        assertEquals(302, plain.statusCode());
        assertEquals("https://127.0.0.1:" + sslPort + "/api/health", plain.headers().firstValue("Location").orElse(""));
    }

    @Test
    void letsEncryptReusesAValidKeystore() throws Exception {
        Files.createDirectories(data());
        // Runs the JDK's keytool to write an EC key pair for localhost into keystore.pfx, valid
        // for 365 days, with the password the config gives, so the plug-in finds a valid keystore
        // when it starts.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "solratia", "-keyalg", "EC", "-validity", "365", "-dname", "CN=localhost",
                "-ext", "SAN=DNS:localhost", "-storetype", "PKCS12", "-storepass", "s3cret-pass",
                "-keystore", data().resolve("keystore.pfx").toString()).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        start(ssl("letsencrypt") + "  domain: solratia.test\n  email: ops@solratia.test\n");
        // The reuse message is logged asynchronously, so the test polls for it before querying the
        // server.
        await(() -> log.contains("INFO [SolraTia] Let's Encrypt certificate is still valid, reusing keystore.pfx"));
        await(() -> command("solratia info").contains("running: true"));
        assertEquals(200, https().statusCode());
    }

    private String ssl(String provider) {
        // writeConfig indents these lines under webserver:; keys a caller appends need the same
        // two-space indent to land under ssl:.
        return "ssl:\n  enabled: true\n  port: " + sslPort + "\n  password: s3cret-pass\n  provider: " + provider + "\n";
    }

    /** GET /api/health over HTTPS, trusting the plug-in's keystore. */
    private HttpResponse<String> https() throws Exception {
        // Trusting exactly the certificate in the plug-in's keystore lets a self-signed
        // certificate pass.
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data().resolve("keystore.pfx"))) {
            keystore.load(in, "s3cret-pass".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keystore);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers, since the client presents no certificate of its own.
        context.init(null, trust.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(context).build().send(
                HttpRequest.newBuilder(URI.create("https://localhost:" + sslPort + "/api/health")).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}

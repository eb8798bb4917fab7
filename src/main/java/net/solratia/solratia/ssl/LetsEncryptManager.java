/*
 * Obtains an ACME certificate for one domain and stores it in a PKCS12 keystore, or reuses the
 * existing keystore when its certificate is not within 30 days of expiry. resolveKeystore checks
 * expiry through isExpiringSoon and otherwise calls obtain; any failure is caught there and turned
 * into null. obtain loads or creates the account key and registers the account, then orders the
 * domain. For each authorization not yet valid, it runs a ChallengeServer on the challenge port
 * while polling until the authorization is valid. It then finalizes the order with a fresh domain
 * key and writes the key plus chain under the alias solratia, the same alias isExpiringSoon reads
 * back.
 */
package net.solratia.solratia.ssl;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.solratia.solratia.SolraTia;

import org.shredzone.acme4j.Account;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Certificate;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.shredzone.acme4j.util.KeyPairUtils;

/**
 * Obtains and maintains a Let's Encrypt (ACME) certificate using the
 * HTTP-01 challenge, then writes it into the PKCS12 keystore Javalin loads.
 *
 * <p>Requires a real public domain pointed at this server and the
 * challenge-port reachable over the internet. Renewal is only attempted when
 * the current certificate is within 30 days of expiry.</p>
 */
public class LetsEncryptManager {

    /**
     * Directory URLs chosen in obtain by the staging flag; certificates from the staging directory
     * are not publicly trusted.
     */
    private static final String PRODUCTION_DIRECTORY = "https://acme-v02.api.letsencrypt.org/directory";
    private static final String STAGING_DIRECTORY = "https://acme-staging-v02.api.letsencrypt.org/directory";
    /**
     * Bounds both the authorization polling loop and order.waitForCompletion; for the polling
     * deadline it adds 600000 ms to the current time.
     */
    private static final Duration ORDER_TIMEOUT = Duration.ofMinutes(10);

    private final SolraTia plugin;

    public LetsEncryptManager(SolraTia plugin) {
        this.plugin = plugin;
    }

    /**
     * Ensures a Let's Encrypt-issued keystore is available.
     *
     * @return the keystore file, or null if no usable certificate could be
     *         obtained
     */
    public File resolveKeystore(File keystore, String password, String domain, String email,
                                boolean staging, int challengePort) {
        // Any exception from the expiry check or from obtain ends here and yields null instead of
        // propagating, including a wrong password or a keystore without the solratia entry.
        try {
            // A missing file skips the expiry check, so isExpiringSoon is only called on an
            // existing keystore.
            if (keystore.exists() && !isExpiringSoon(keystore, password)) {
                plugin.getLogger().info("Let's Encrypt certificate is still valid, reusing " + keystore.getName());
                return keystore;
            }
            return obtain(keystore, password, domain, email, staging, challengePort);
        } catch (Exception e) {
            plugin.getLogger().severe("Let's Encrypt certificate request failed: " + e.getMessage());
            return null;
        }
    }

    private File obtain(File keystore, String password, String domain, String email,
                        boolean staging, int challengePort) throws Exception {
        String directoryUrl = staging ? STAGING_DIRECTORY : PRODUCTION_DIRECTORY;
        plugin.getLogger().info("Requesting a Let's Encrypt certificate for " + domain
                + (staging ? " (staging - not publicly trusted)" : ""));

        Session session = new Session(directoryUrl);

        // Account key, persisted so the account is reused across restarts.
        File accountFile = new File(plugin.getDataFolder(), "letsencrypt-account.pem");
        // The account key file is read if present, and otherwise a new 3072-bit RSA pair is
        // created; either way the key is then written back to the same file.
        KeyPair accountKey;
        if (accountFile.exists()) {
            accountKey = KeyPairUtils.readKeyPair(new InputStreamReader(
                    new FileInputStream(accountFile), StandardCharsets.UTF_8));
        } else {
            accountKey = KeyPairUtils.createKeyPair(3072);
        }
        KeyPairUtils.writeKeyPair(accountKey, new OutputStreamWriter(
                new FileOutputStream(accountFile), StandardCharsets.UTF_8));

        AccountBuilder accountBuilder = new AccountBuilder()
                .agreeToTermsOfService()
                .useKeyPair(accountKey);
        // A null or blank email registers the account without a contact address.
        if (email != null && !email.isBlank()) {
            accountBuilder.addEmail(email);
        }
        // create registers the key with the directory; for a key already registered, the existing
        // account is returned.
        Account account = accountBuilder.create(session);

        // Certificate key.
        KeyPair domainKey = KeyPairUtils.createKeyPair(3072);

        Order order = account.newOrder().domains(domain).create();
        // Authorizations that are already valid, for instance from an earlier order for the same
        // domain, need no challenge.
        for (Authorization auth : order.getAuthorizations()) {
            if (auth.getStatus() == Status.VALID) {
                continue;
            }

            // Only HTTP-01 is supported; an authorization offering no such challenge aborts the
            // whole order.
            Http01Challenge challenge = auth.findChallenge(Http01Challenge.class).orElse(null);
            if (challenge == null) {
                throw new IllegalStateException("No HTTP-01 challenge available for " + domain);
            }

            // Serve the ACME validation response on the challenge port while we validate.
            try (ChallengeServer server = new ChallengeServer(challengePort,
                    challenge.getToken(), challenge.getAuthorization())) {
                // The server must be listening before trigger, because the ACME server may fetch
                // the token as soon as it is told the challenge is ready; try-with-resources stops
                // it whether validation succeeds or throws.
                server.start();
                plugin.getLogger().info("Serving ACME challenge on port " + challengePort
                        + ". Make sure this port is open to the internet.");

                challenge.trigger();
                long deadline = System.currentTimeMillis() + ORDER_TIMEOUT.toMillis();
                // Polls every 3 seconds: the status is checked, then the thread sleeps, then
                // update refreshes the status from the server. With the 10-minute deadline this
                // allows about 200 polls.
                while (auth.getStatus() != Status.VALID) {
                    if (auth.getStatus() == Status.INVALID) {
                        throw new IllegalStateException("ACME challenge was rejected (INVALID). "
                                + "Check that port " + challengePort + " is reachable and the domain points here.");
                    }
                    if (System.currentTimeMillis() > deadline) {
                        throw new IllegalStateException("Timed out waiting for Let's Encrypt to validate the challenge. "
                                + "Check that port " + challengePort + " is open to the internet.");
                    }
                    Thread.sleep(3000);
                    auth.update();
                }
            }
        }

        // The CSR names the same single domain as the order and is signed with the domain key,
        // whose private half goes into the keystore.
        order.execute(domainKey, csr -> csr.addDomain(domain));
        order.waitForCompletion(ORDER_TIMEOUT);
        Certificate certificate = order.getCertificate();

        // Build a PKCS12 keystore holding the key + full chain.
        List<X509Certificate> chain = certificate.getCertificateChain();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty keystore, which must happen before setKeyEntry.
        ks.load(null, null);
        // The alias solratia must match the one isExpiringSoon reads and the one SslManager passes
        // to keytool; the key password equals the store password.
        ks.setKeyEntry("solratia", domainKey.getPrivate(), password.toCharArray(),
                chain.toArray(new X509Certificate[0]));

        // Overwrites any existing keystore file at the same path.
        try (OutputStream out = new FileOutputStream(keystore)) {
            ks.store(out, password.toCharArray());
        }

        plugin.getLogger().info("Let's Encrypt certificate saved to " + keystore.getAbsolutePath());
        return keystore;
    }

    /**
     * Loads the keystore with the given password and takes the first certificate of the solratia
     * chain, the leaf. The threshold is the current date plus 30 days: a certificate expiring 20
     * days from now returns true, and one expiring 45 days out returns false. A keystore without
     * that alias throws here, which resolveKeystore turns into null.
     */
    private boolean isExpiringSoon(File keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        X509Certificate cert = (X509Certificate) ks.getCertificateChain("solratia")[0];
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 30);
        Date soon = cal.getTime();
        return cert.getNotAfter().before(soon);
    }

    /** Minimal HTTP server that answers the ACME HTTP-01 validation request. */
    private static class ChallengeServer implements AutoCloseable {
        private final HttpServer server;

        /**
         * Binding happens at construction, so a port already in use fails here with an IOException
         * before start. The context answers requests whose path begins with
         * /.well-known/acme-challenge/ plus the token, replying with the key authorization as
         * plain text.
         */
        ChallengeServer(int port, String token, String content) throws IOException {
            this.server = HttpServer.create(new InetSocketAddress(port), 0);
            this.server.createContext("/.well-known/acme-challenge/" + token, exchange -> {
                byte[] body = content.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/plain");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            });
            // A null executor runs the handler on the server's own dispatch thread.
            this.server.setExecutor(null);
        }

        void start() {
            server.start();
        }

        @Override
        public void close() {
            // stop(0) closes the listener without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}

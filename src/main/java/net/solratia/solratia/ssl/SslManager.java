/*
 * Chooses how the keystore file is produced from the provider string. letsencrypt delegates to
 * LetsEncryptManager, custom only checks that the file exists, and any other value uses an
 * existing file or generates a self-signed one by running the JDK keytool. Every path returns the
 * keystore file on success, or null after a log message on failure.
 */
package net.solratia.solratia.ssl;

import java.io.File;
import java.io.IOException;

import net.solratia.solratia.SolraTia;

/**
 * Resolves the keystore Javalin loads, by SSL provider:
 * <ul>
 *   <li>default - reuse an existing self-signed keystore, or
 *       create one with the JDK's {@code keytool}</li>
 *   <li>{@code letsencrypt} - obtain/renew a certificate (needs a public domain)</li>
 *   <li>{@code custom} - use a keystore you provide yourself</li>
 * </ul>
 */
public class SslManager {

    private final SolraTia plugin;

    public SslManager(SolraTia plugin) {
        this.plugin = plugin;
    }

    /**
     * Ensures a usable keystore is available.
     *
     * @return the keystore file to load, or null if SSL could not be set up
     */
    public File resolveKeystore(File keystore, String password, String keystoreType, String provider,
                                String commonName, int validityDays, boolean autoGenerate,
                                String domain, String email, boolean staging, int challengePort) {
        // Provider matching ignores case; null or any unrecognised value falls through to the
        // self-signed path.
        boolean letsEncrypt = "letsencrypt".equalsIgnoreCase(provider);
        boolean custom = "custom".equalsIgnoreCase(provider);

        if (letsEncrypt) {
            return new LetsEncryptManager(plugin)
                    .resolveKeystore(keystore, password, domain, email, staging, challengePort);
        }

        // A custom keystore is never generated or read, only checked for existence; keystoreType
        // appears only in the warning.
        if (custom) {
            if (keystore.exists()) {
                return keystore;
            }
            plugin.getLogger().warning("SSL provider is 'custom' but the keystore was not found: "
                    + keystore.getAbsolutePath() + " (keystore-type: " + keystoreType + ")");
            return null;
        }

        // auto-generate (self-signed)
        if (keystore.exists()) {
            // An existing file is reused without reading it, so its certificate's expiry is not
            // checked on this path.
            return keystore;
        }
        // With autoGenerate off, a missing keystore turns into null.
        if (!autoGenerate) {
            plugin.getLogger().warning("SSL is enabled but the keystore was not found: " + keystore.getAbsolutePath());
            return null;
        }
        try {
            generateSelfSigned(keystore, password, keystoreType, commonName, validityDays);
            return keystore;
        } catch (Exception e) {
            plugin.getLogger().severe("Could not auto-generate the SSL certificate: " + e.getMessage());
            return null;
        }
    }

    private void generateSelfSigned(File keystore, String password, String keystoreType,
                                    String commonName, int validityDays) throws IOException, InterruptedException {
        // Creates missing parent directories first, so that keytool can write the keystore file.
        File parent = keystore.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create directory: " + parent.getAbsolutePath());
        }

        String javaHome = System.getProperty("java.home");
        // Looks for keytool under the running JVM's home, trying the plain name first and then the
        // .exe name.
        File keytool = new File(javaHome, "bin/keytool");
        if (!keytool.exists()) {
            keytool = new File(javaHome, "bin/keytool.exe");
        }
        if (!keytool.exists()) {
            throw new IOException("keytool not found in " + javaHome + "/bin");
        }

        // A null or blank common name falls back to localhost, used both as the subject CN and as
        // the DNS subject alternative name; a null or blank store type falls back to PKCS12.
        String cn = (commonName == null || commonName.isBlank()) ? "localhost" : commonName;
        String storeType = (keystoreType == null || keystoreType.isBlank()) ? "PKCS12" : keystoreType;

        // Uses the alias solratia, matching LetsEncryptManager, with an RSA 3072 key valid for
        // validityDays days; the store and key passwords are the same.
        ProcessBuilder pb = new ProcessBuilder(
                keytool.getAbsolutePath(),
                "-genkeypair",
                "-alias", "solratia",
                "-keyalg", "RSA",
                "-keysize", "3072",
                "-validity", String.valueOf(validityDays),
                "-keystore", keystore.getAbsolutePath(),
                "-storetype", storeType,
                "-storepass", password,
                "-keypass", password,
                "-dname", "CN=" + cn,
                "-ext", "SAN=DNS:" + cn
        );
        // Stderr is merged into stdout and read fully before waitFor, so the child cannot block on
        // a full pipe. This also puts keytool's message into the exception on a nonzero exit.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        String output = new String(process.getInputStream().readAllBytes());
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("keytool exited with code " + exitCode + ": " + output);
        }

        plugin.getLogger().info("Generated a self-signed SSL certificate at " + keystore.getAbsolutePath());
    }
}

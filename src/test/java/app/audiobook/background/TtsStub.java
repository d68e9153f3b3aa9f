/*
 * Runs the Python TTS stub as a child process and reads its first two stdout lines, the base URL
 * and a pairing code. pointAppAt writes both TTS settings from that base. pair enrols with the
 * code and writes the returned token to EncryptedDeviceStore, and jobStatus reads that token back
 * for its Bearer header, so pair must run before jobStatus. A JCA provider registered under the
 * name "AndroidKeyStore" holds keys in the static KEYS map. Its Generator puts each new key there
 * under the spec's alias, and its Store looks keys up there, so a key made through one is found
 * through the other.
 */
package app.audiobook.background;

import android.content.Context;

import com.caldeno.app.CaldenoApplication;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Test side of stubs/tts_server.py: starts it on 127.0.0.1 with a free port, reads its pairing code, and points
 * the app's two TTS settings at it. Robolectric has no AndroidKeyStore, so an in-memory one stands in for it.
 */
public final class TtsStub implements AutoCloseable {
    public final Process process;
    public final String base;
    public final String code;

    public TtsStub() throws Exception {
        // The provider is installed before anything can create EncryptedDeviceStore, so every test
        // that builds a TtsStub has a key store to use.
        installKeyStore();
        File script = new File("stubs/tts_server.py").getAbsoluteFile();
        // Port 0 lets the server choose a free port. Its stderr goes to the test output, while
        // stdout is read below.
        process = new ProcessBuilder("python3", script.getPath(), "--port", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // readLine blocks until the server prints. If the process ends first, it returns null and
        // the constructor throws. What is left after the prefix is removed is the base that every
        // request path is appended to.
        base = out.readLine().replace("listening on ", "");
        code = out.readLine().replace("pairing code: ", "");
    }

    public void pointAppAt(Context context) {
        CaldenoApplication app = (CaldenoApplication) context.getApplicationContext();
        // The enrol and audio-service settings get different paths under the same base.
        app.getSettingsRepository().saveSetting("TtsEnrollUrl", base + "tts/");
        app.getSettingsRepository().saveSetting("AudioServiceUrl", base + "caldeno-tts/");
    }

    /** Enrols with the printed code (as the app's pairing does) and stores the token for the API client. */
    public void pair(Context context) throws Exception {
        pointAppAt(context);
        // The body is a JSON object with the single field "code". getInputStream throws on an
        // error status, so a rejected pairing fails the test here.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "tts/v1/devices/enroll").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream body = connection.getOutputStream()) {
            body.write(new JSONObject().put("code", code).toString().getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The reply's "token" field is encrypted with a key from the provider above.
        new EncryptedDeviceStore(context).writeEncrypted(new JSONObject(reply).getString("token"));
    }

    /** HTTP status of GET .../v1/audiobooks/{id} on the stand-in. */
    public int jobStatus(Context context, String jobId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "caldeno-tts/v1/audiobooks/" + jobId).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + new EncryptedDeviceStore(context).readDecrypted());
        // getResponseCode returns error statuses such as 404 without throwing, so callers can
        // assert on them.
        return connection.getResponseCode();
    }

    @Override
    public void close() {
        // Only the child process is stopped. KEYS and the registered provider stay for the rest of
        // the JVM.
        process.destroy();
    }

    static void installKeyStore() {
        // The lookup by name makes repeated calls add the provider at most once, and it leaves in
        // place any provider already registered under that name.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new MemoryKeyStore());
        }
    }

    /**
     * The map is static, so every Store and Generator instance shares the same keys. It is a
     * concurrent map, so any thread can read them.
     */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public static final class MemoryKeyStore extends Provider {
        public MemoryKeyStore() {
            super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests");
            // JCA creates these classes from their names, which is why they are public and have
            // no-argument constructors.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored. The result is whatever the generator or engineSetKeyEntry last
         * stored for the alias, or null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        /**
         * Only secret keys are kept, so there are no certificates or chains.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        /**
         * Encoded key bytes are dropped, and only Key objects are stored.
         */
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        /**
         * Loading does nothing because the entries already live in KEYS, so KeyStore.load with
         * null works.
         */
        @Override public void engineLoad(java.io.InputStream stream, char[] password) { }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(SecureRandom random) { }
        /**
         * Only this init records an alias, taken from the KeyGenParameterSpec the caller built,
         * and engineGenerateKey stores the key under it.
         */
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { alias = ((KeyGenParameterSpec) params).getKeystoreAlias(); }
        @Override protected void engineInit(int keysize, SecureRandom random) { }
        @Override protected SecretKey engineGenerateKey() {
            // Thirty-two random bytes make a 256-bit AES key. Putting it in KEYS is what lets
            // Store.engineGetKey find it later.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}

/*
 * Supplies the "AndroidKeyStore" security provider for JVM tests. It registers a KeyStore and an
 * RSA KeyPairGenerator, and both share one static map from alias to key pair. Generator must be
 * initialized with a KeyPairGeneratorSpec before generateKeyPair; it then makes a 2048-bit pair
 * with the JDK's provider and stores it under the spec's alias. Store reads, lists and deletes
 * from that map. install() empties the map for each test and registers the provider only once per
 * JVM.
 */
package jp.co.solsalix.opengate;

import android.security.KeyPairGeneratorSpec;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's keystore ("AndroidKeyStore"), which Robolectric does not have: RSA key pairs made
 * for a KeyPairGeneratorSpec's alias and kept in memory. The host's part, registered by the tests.
 */
public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Static, so pairs made by one Generator instance are visible to every Store instance;
     * install() clears it.
     */
    private static final Map<String, KeyPair> KEYS = new HashMap<>();

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory device keystore for tests");
        // Each put maps "type.algorithm" to a class name that the security framework instantiates
        // by reflection, so Store and Generator must be public static classes with no-argument
        // constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static void install() {
        // The map is cleared before the check below, because the provider stays registered from
        // earlier tests in the same JVM but their keys must not carry over.
        KEYS.clear();
        // Adding a second provider under the same name is skipped here.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            // Only spec-based initialization is supported; a plain key size has no alias to store
            // the pair under.
            throw new UnsupportedOperationException();
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Any spec other than KeyPairGeneratorSpec fails with ClassCastException.
            alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Names the JDK's own RSA provider, so the pair is made there and not by this
                // Generator again.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                // A second pair for the same alias replaces the first.
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored; an unknown alias gives null.
            return KEYS.containsKey(alias) ? KEYS.get(alias).getPrivate() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            if (!KEYS.containsKey(alias)) {
                return null;
            }
            PublicKey publicKey = KEYS.get(alias).getPublic();
            // Only the public key matters here: getEncoded returns the key's encoding, and both
            // verify methods do nothing.
            return new Certificate("X.509") {
                @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
                @Override public void verify(PublicKey key) { }
                @Override public void verify(PublicKey key, String sigProvider) { }
                @Override public String toString() { return "certificate of " + alias; }
                @Override public PublicKey getPublicKey() { return publicKey; }
            };
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // The chain is just the one certificate built above, or null for an unknown alias.
            return KEYS.containsKey(alias) ? new Certificate[] {engineGetCertificate(alias)} : null;
        }

        /**
         * The creation date is the moment of the call, not when the pair was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        /**
         * Deleting removes the pair from the shared map, so later lookups through any Store return
         * null.
         */
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        /**
         * All entries are key entries, so none count as certificate-only.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(java.io.OutputStream stream, char[] password) { }
        /**
         * Loading ignores the stream, so KeyStore.load(null) succeeds, and the shared map stays
         * the only content.
         */
        @Override public void engineLoad(java.io.InputStream stream, char[] password) { }
    }
}

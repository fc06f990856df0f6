/*
 * Registers a JCA provider named AndroidKeyStore that offers two services, a key store and an AES
 * key generator. Both services share the static KEYS map. The generator writes each new key under
 * its spec's alias, and the store reads, lists and deletes entries in that map. install must run
 * before either service is requested by provider name, and the keys last as long as the class
 * stays loaded.
 */
package com.pelvaro.authmanagerlite;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * No AndroidKeyStore exists under Robolectric. This registers a provider of that name whose key
 * generator makes real AES keys (of the spec's size) and keeps them under the spec's alias in an
 * in-memory key store, as the platform's does; the code's AES-GCM encryption then runs unchanged.
 */
public final class TestKeys {
    /**
     * Synchronized so that Store and Generator can be called from any thread; the linked map keeps
     * aliases in insertion order.
     */
    static final Map<String, SecretKey> KEYS = Collections.synchronizedMap(new LinkedHashMap<>());

    private TestKeys() {}

    public static void install() {
        // Only the first call adds the provider; later calls find it by name and return, so
        // repeated calls register no duplicate.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Provider provider = new Provider("AndroidKeyStore", "1.0", "test key store") {};
            // The JCA creates each named class by reflection, which is why Store and Generator are
            // public static classes with no-argument constructors.
            provider.put("KeyStore.AndroidKeyStore", Store.class.getName());
            provider.put("KeyGenerator.AES", Generator.class.getName());
            Security.addProvider(provider);
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * The password and chain are ignored; only SecretKey instances pass the cast.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * The aliases are copied first, so the enumeration does not read the live map while it
         * changes.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * KeyStore.load must be called before use, and here it succeeds with no effect; nothing is
         * written or read.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
        /**
         * An unknown alias gives null, and the protection parameter is ignored.
         */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        /**
         * engineGenerateKey reads the size and alias from a KeyGenParameterSpec, so init without
         * one is refused.
         */
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is needed"); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is needed"); }
        /**
         * init must run before generateKey, since the spec is read there.
         */
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

        @Override protected SecretKey engineGenerateKey() {
            try {
                // SunJCE is named so that the lookup cannot resolve back to this provider's own
                // AES generator.
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                // A size of 0 or less falls back to 256 bits; a spec with 128 gives a 128-bit key.
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = generator.generateKey();
                // A later KeyStore.getKey(alias) finds the key here; generating again with the
                // same alias replaces the earlier key.
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

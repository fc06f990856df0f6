/*
 * Tests RSA encryption through CitrixProvider's Cipher, which is passed as a Provider object
 * rather than looked up by name. A 1024-bit key pair is generated once for the class and shared by
 * every test. run loads the native cck library, then performs one init and doFinal. The tests
 * cover PKCS#1 in both key directions, a raw NoPadding round trip, oversize input, and a private
 * key whose getEncoded returns null. That key is refused until a provider named KEYSTORE_PROVIDER
 * is registered, whose cipher unwraps it and delegates to SunJCE. @After removes that provider so
 * it cannot affect other tests.
 */
package com.pelvaro.cck.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherRSATest {

    /**
     * KeyStoreProvider registers under this name, and removeKeyStoreProvider removes it by the
     * same name.
     */
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStoreBCWorkaround";
    /**
     * A 1024-bit modulus is 128 bytes, which is where the 128 and 129 byte sizes in the tests come
     * from.
     */
    private static KeyPair keys;
    private final Provider provider = new CitrixProvider();

    @BeforeClass
    public static void generateKeys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        keys = kpg.generateKeyPair();
    }

    @After
    public void removeKeyStoreProvider() {
        Security.removeProvider(KEYSTORE_PROVIDER);
    }

    private byte[] run(String transformation, int mode, Key key, byte[] input) throws Exception {
        // Java ignores later loadLibrary calls with the same name in the same class loader, so
        // calling it on every run is harmless.
        System.loadLibrary("cck");
        // Passing the Provider instance selects CitrixProvider directly, without registering it in
        // Security.
        Cipher cipher = Cipher.getInstance(transformation, provider);
        cipher.init(mode, key);
        return cipher.doFinal(input);
    }

    @Test
    public void pkcs1EncryptDecryptBothWays() throws Exception {
        byte[] message = "a secret of the test".getBytes("UTF-8");
        byte[] sealed = run("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, keys.getPublic(), message);
        // RSA output is always the modulus length: a 20-byte message becomes 1024 / 8 = 128 bytes.
        assertEquals(128, sealed.length);
        assertArrayEquals(message, run("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, keys.getPrivate(), sealed));
        // Encrypting with the private key and decrypting with the public key is the reverse
        // direction, so the cipher must accept either key type in either mode.
        byte[] signed = run("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, keys.getPrivate(), message);
        assertArrayEquals(message, run("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, keys.getPublic(), signed));
    }

    @Test
    public void noPaddingRoundTrip() throws Exception {
        byte[] block = new byte[128];
        new SecureRandom().nextBytes(block);
        // NoPadding input must be numerically below the modulus. With a zero first byte the value
        // is below 2^1016, while a 1024-bit modulus is at least 2^1023.
        block[0] = 0; // below the modulus
        byte[] sealed = run("RSA/ECB/NoPadding", Cipher.ENCRYPT_MODE, keys.getPublic(), block);
        assertArrayEquals(block, run("RSA/ECB/NoPadding", Cipher.DECRYPT_MODE, keys.getPrivate(), sealed));
    }

    @Test
    public void inputLongerThanTheModulusIsRefused() throws Exception {
        // 129 bytes is longer than the 128-byte modulus, and PKCS#1 padding allows at most 128 -
        // 11 = 117 data bytes, so the input fails either way.
        assertThrows(IllegalBlockSizeException.class,
                () -> run("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, keys.getPublic(), new byte[129]));
    }

    @Test
    public void nonExportableKeyGoesThroughTheKeyStoreProvider() throws Exception {
        byte[] message = "kept in the key store".getBytes("UTF-8");
        Key opaque = new OpaqueKey((RSAPrivateKey) keys.getPrivate());
        // Before the key store provider exists, CitrixProvider refuses the opaque private key, so
        // the 128 zero bytes are never decrypted.
        assertThrows(InvalidParameterException.class,
                () -> run("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, opaque, new byte[128]));

        // addProvider appends the provider at the lowest preference under the name
        // KEYSTORE_PROVIDER. After this, the same CitrixProvider cipher decrypts with the opaque
        // key.
        Security.addProvider(new KeyStoreProvider());
        byte[] sealed = run("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, keys.getPublic(), message);
        assertArrayEquals(message, run("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, opaque, sealed));
    }

    /** A private key whose material cannot be exported, as in a hardware-backed key store. */
    static final class OpaqueKey implements RSAPrivateKey {
        /**
         * Package-private so KeyStoreCipher can unwrap it and pass the real key to SunJCE.
         */
        final RSAPrivateKey inner;

        OpaqueKey(RSAPrivateKey inner) {
            this.inner = inner;
        }

        @Override public BigInteger getPrivateExponent() { return inner.getPrivateExponent(); }
        @Override public BigInteger getModulus() { return inner.getModulus(); }
        @Override public String getAlgorithm() { return "RSA"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    /** The key store's cipher provider: it holds the key material the app cannot export. */
    public static final class KeyStoreProvider extends Provider {
        public KeyStoreProvider() {
            super(KEYSTORE_PROVIDER, "1.0", "test key store");
            // Only this one transformation is mapped. The JCA creates KeyStoreCipher reflectively
            // from its class name, so the class must stay public with a no-argument constructor.
            put("Cipher.RSA/ECB/PKCS1Padding", KeyStoreCipher.class.getName());
        }
    }

    public static final class KeyStoreCipher extends CipherSpi {
        /**
         * Created by each engineInit. Every other engine method delegates to it, so they rely on
         * an init having run first.
         */
        private Cipher cipher;

        private void init(int mode, Key key) throws java.security.InvalidKeyException {
            try {
                // Naming SunJCE keeps the lookup from resolving back to this provider or to
                // CitrixProvider.
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
            } catch (Exception e) {
                // Wrapped as unchecked because init declares only InvalidKeyException.
                throw new IllegalStateException(e);
            }
            // The unwrapped RSAPrivateKey is given to SunJCE; other keys pass through unchanged.
            cipher.init(mode, key instanceof OpaqueKey ? ((OpaqueKey) key).inner : key);
        }

        /**
         * Mode and padding are ignored because the delegate is always created as
         * RSA/ECB/PKCS1Padding.
         */
        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return 0; }
        @Override protected int engineGetOutputSize(int inputLen) { return cipher.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return null; }
        @Override protected AlgorithmParameters engineGetParameters() { return null; }
        /**
         * All three init variants drop the parameters and the SecureRandom and only forward mode
         * and key.
         */
        @Override protected void engineInit(int mode, Key key, SecureRandom r) throws java.security.InvalidKeyException { init(mode, key); }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec p, SecureRandom r) throws java.security.InvalidKeyException { init(mode, key); }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameters p, SecureRandom r) throws java.security.InvalidKeyException { init(mode, key); }
        @Override protected byte[] engineUpdate(byte[] in, int off, int len) { return cipher.update(in, off, len); }
        @Override protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws javax.crypto.ShortBufferException { return cipher.update(in, off, len, out, outOff); }
        @Override protected byte[] engineDoFinal(byte[] in, int off, int len) throws IllegalBlockSizeException, javax.crypto.BadPaddingException { return cipher.doFinal(in, off, len); }
        @Override protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff) throws IllegalBlockSizeException, javax.crypto.ShortBufferException, javax.crypto.BadPaddingException { return cipher.doFinal(in, off, len, out, outOff); }
    }
}

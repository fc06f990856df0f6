/*
 * STAND-IN (not the real crypto library). The Java half of the libcck stand-in
 * (stubs/native/cck.c): the stand-in's C functions for the RSA primitives (NativeCrypto) and the
 * private-key operations (NativePKOp) call these methods, which do the work with the JVM's own
 * providers (SunJCE, SunRsaSign, PKCS12 key store). Nothing here is the real library's code.
 */
package com.pelvaro.cck.standin;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

import javax.crypto.Cipher;

public final class CckNativeStandIn {

    /** The identity imported by importPkcs12, used to answer challenges. */
    private static PrivateKey identity;

    private CckNativeStandIn() {
    }

    private static Key decodeKey(byte[] encodedKey, boolean isPrivate) throws Exception {
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return isPrivate ? kf.generatePrivate(new PKCS8EncodedKeySpec(encodedKey))
                : kf.generatePublic(new X509EncodedKeySpec(encodedKey));
    }

    /** Modulus size in bytes; 0 for a key that does not decode as RSA. */
    public static int rsaSize(byte[] encodedKey, boolean isPrivate) {
        try {
            RSAKey key = (RSAKey) decodeKey(encodedKey, isPrivate);
            return (key.getModulus().bitLength() + 7) / 8;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * One RSA operation. Encrypting with a private key is the PKCS#1 block-type-1 (signature)
     * operation and decrypting with a public key its inverse, as the JVM's RSA cipher does them.
     */
    public static byte[] rsa(byte[] data, byte[] encodedKey, boolean isPrivate, boolean encrypt, int padding)
            throws Exception {
        Cipher cipher = Cipher.getInstance(padding == 1 ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding", "SunJCE");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, decodeKey(encodedKey, isPrivate));
        return cipher.doFinal(data);
    }

    /** Imports the first private key of the PKCS#12 blob; throws if there is none or it does not load. */
    public static synchronized void importPkcs12(byte[] pkcs12, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pwd = password.toCharArray();
        ks.load(new ByteArrayInputStream(pkcs12), pwd);
        for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();
            if (ks.isKeyEntry(alias)) {
                identity = (PrivateKey) ks.getKey(alias, pwd);
                return;
            }
        }
        throw new IllegalArgumentException("no private key in PKCS#12 blob");
    }

    /** PKCS#1 private-key operation on the challenge with the imported identity; null without one. */
    public static synchronized byte[] answerChallenge(byte[] challenge) throws Exception {
        if (identity == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE, identity);
        return cipher.doFinal(challenge);
    }

    /** Forgets the identity; true if there was one. */
    public static synchronized boolean clear() {
        boolean had = identity != null;
        identity = null;
        return had;
    }
}

package com.pelvaro.cck.jce;

/**
 * RSA primitives of the native crypto library (libcck). Keys are passed in their encoded form:
 * PKCS#8 for private keys, X.509 SubjectPublicKeyInfo for public keys. Padding is 1 for PKCS#1
 * v1.5 and 0 for none.
 */
public final class NativeCrypto {

    private NativeCrypto() {
    }

    /** Modulus size in bytes of the encoded key, or 0 if it cannot be read. */
    public static native int RSASize(byte[] encodedKey, boolean isPrivate);

    public static native byte[] RSAPrivateEncrypt(byte[] data, byte[] encodedKey, int padding);

    public static native byte[] RSAPrivateDecrypt(byte[] data, byte[] encodedKey, int padding);

    public static native byte[] RSAPublicEncrypt(byte[] data, byte[] encodedKey, int padding);

    public static native byte[] RSAPublicDecrypt(byte[] data, byte[] encodedKey, int padding);
}

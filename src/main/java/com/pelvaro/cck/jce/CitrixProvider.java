package com.pelvaro.cck.jce;

import java.security.Provider;
import java.security.SecureRandom;

/**
 * The kit's JCE provider ("CitrixJCE"): RSA ciphers in PKCS#1 and no-padding form, backed by the
 * native library.
 */
public class CitrixProvider extends Provider {

    public static final String NAME = "CitrixJCE";

    private static SecureRandom secureRandom;

    public CitrixProvider() {
        super(NAME, "1.0", "Crypto kit JCE provider");
        put("Cipher.RSA", CipherRSA.RSA_PKCS1Padding.class.getName());
        put("Cipher.RSA/ECB/PKCS1Padding", CipherRSA.RSA_PKCS1Padding.class.getName());
        put("Cipher.RSA/ECB/NoPadding", CipherRSA.RSA_NoPadding.class.getName());
        put("Cipher.RSA/NONE/NoPadding", CipherRSA.RSA_NoPadding.class.getName());
    }

    /** The generator SSL contexts use when their caller gives none; created once. */
    public static synchronized SecureRandom getSecureRandom() {
        if (secureRandom == null) {
            secureRandom = new SecureRandom();
        }
        return secureRandom;
    }

    /** Whether the provider is this kit's JCE provider. */
    public static boolean sameAs(Provider provider) {
        return provider != null && NAME.equals(provider.getName());
    }
}

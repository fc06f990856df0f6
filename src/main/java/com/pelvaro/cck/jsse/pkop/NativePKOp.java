package com.pelvaro.cck.jsse.pkop;

/**
 * Private-key operations of the native library for PKINIT-style challenges: a PKCS#12 identity is
 * imported once, then each challenge is answered with it. {@link #status} holds the status of the
 * last call (0 = success).
 */
public final class NativePKOp {

    /** Status of the last native call; written by the native side. */
    public static int status = 0;

    private NativePKOp() {
    }

    /** Forgets the imported identity; non-zero when done. */
    public static native int clearPkinitOp();

    /** Imports the PKCS#12 blob with its password; 0 on success. */
    public static native int importPKCS12DataBlob(byte[] pkcs12, String password);

    /** Answers the challenge with the imported identity; null on failure (see {@link #status}). */
    public static native byte[] processPkinitOpRequest(byte[] challenge);
}

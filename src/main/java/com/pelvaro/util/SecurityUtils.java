/*
 * Returns a new 32-byte array from one SecureRandom shared by all calls; the Context parameter
 * plays no part in the result.
 */
package com.pelvaro.util;

import android.content.Context;

import java.security.SecureRandom;

/**
 * Random material for file names and the media layer.
 */
public final class SecurityUtils {
    private static final int RANDOM_BYTES = 32;
    private static final SecureRandom sRandom = new SecureRandom();

    private SecurityUtils() {
    }

    public static byte[] getRandomBytes(Context context) {
        byte[] bytes = new byte[RANDOM_BYTES];
        sRandom.nextBytes(bytes);
        return bytes;
    }
}

/*
 * Wraps the platform's MessageDigest to take SHA-256 of UTF-8 text and turns the checked
 * NoSuchAlgorithmException into an IllegalStateException, so callers need no try block.
 */
package com.pelvaro.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests.
 */
public final class HashUtil {
    private HashUtil() {
    }

    /** The SHA-256 digest of the text's UTF-8 bytes. */
    public static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

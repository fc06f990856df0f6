// Stand-in for the crypto module of the MAM SDK family, which is not in this tree: only the members
// this project calls. getHashValue is a SHA-256 of the UTF-8 text, as lowercase hex.
package com.pelvaro.sdk.crypto.api;

import android.content.Context;

import com.pelvaro.sdk.crypto.exception.CryptoException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CryptoAPI {

    public enum CryptoType {
        CITRIX_CRYPTO
    }

    private static CryptoAPI sInstance;

    private CryptoAPI() {
    }

    public static synchronized CryptoAPI getInstance(Context context, CryptoType type) throws CryptoException {
        if (sInstance == null) {
            sInstance = new CryptoAPI();
        }
        return sInstance;
    }

    public String getHashValue(String value) throws CryptoException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException("SHA-256 not available", e);
        }
    }
}

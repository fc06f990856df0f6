/*
 * Produces PKCE values: random bytes from SecureRandom become a URL-safe, unpadded Base64
 * verifier, and deriveCodeChallenge hashes a verifier with SHA-256 and encodes the digest the same
 * way.
 */
package com.pelvaro.authmanagerlite.authcode

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

class PKCECodeVerifierUtil {
    private val base64Flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    private val maxVerifierLength = 96
    private val minVerifierLength = 32
    private val defaultVerifierLength = 64

    private val digestAlgorithm = "SHA-256"

    /**
     * Generate a random verifier code for the Authorization Code Flow.
     */
    fun generateCodeVerifier(): String {
        // A new SecureRandom on each call, so no generator state is shared between calls.
        val entropySource = SecureRandom()
        // 64 random bytes encode to an 86-character string.
        return generateRandomVerifier(entropySource, defaultVerifierLength)
    }

    fun deriveCodeChallenge(verifier: String): String {
        val bytes = verifier.toByteArray(Charsets.UTF_8)
        val messageDigest = MessageDigest.getInstance(digestAlgorithm)
        messageDigest.update(bytes, 0, bytes.size)
        val digestBytes = messageDigest.digest()
        // The 32-byte digest always encodes to 43 characters, whatever the verifier's length.
        return Base64.encodeToString(digestBytes, base64Flags)
    }

    /**
     * Generate a random verifierString from the given number of random bytes using the provided Random source.
     */
    fun generateRandomVerifier(entropySource: SecureRandom, length: Int): String {
        val minLength = minVerifierLength
        val maxLength = maxVerifierLength
        val buf = ByteArray(length)
        entropySource.nextBytes(buf)
        return Base64.encodeToString(buf, base64Flags)
    }
}

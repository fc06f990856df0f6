/*
 * Encrypts and decrypts byte arrays with AES-GCM under a key the caller passes in, and packs a
 * fresh random IV into each result so decrypt can recover it. Both methods share one cipher
 * instance, so each call is synchronized. Any failure is logged and rethrown wrapped in
 * AemGcmCryptoException.
 */
package com.pelvaro.authmanagerlite.core.data

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.AemGcmCryptoException
import org.koin.core.inject
import java.nio.ByteBuffer
import java.security.Key
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

class AesGcmCrypto() : AMLKoinComponent {

    private val tag = "AesGcmCrypto"
    private val logger : ILogger by inject()
    private val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
    private val secureRandom = SecureRandom()

    companion object {
        // The IV is 12 bytes and the tag is 128 bits; decrypt reuses TAG_LENGTH but reads the IV
        // length from the data itself.
        private const val IV_LENGTH = 12
        private const val TAG_LENGTH = 128
    }

    @Synchronized
    fun encrypt(secretKey: Key, rawData: ByteArray): ByteArray {
        try {
            // Generate random initialization vector(iv) to guarantee that encrypted data is unique
            val iv = ByteArray(IV_LENGTH).also {
                secureRandom.nextBytes(it)
            }

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(TAG_LENGTH, iv))

            // doFinal appends the 16-byte authentication tag, so a 5-byte input gives 21 bytes
            // here and 4 + 12 + 21 = 37 bytes in the returned buffer.
            val cipherText = cipher.doFinal(rawData)

            // Layout: iv length, iv, cipher text
            return ByteBuffer.allocate(Integer.BYTES + iv.size + cipherText.size).also { byteBuffer ->
                byteBuffer.putInt(iv.size)
                byteBuffer.put(iv)
                byteBuffer.put(cipherText)
            }.array()

        } catch (e: Exception) {
            logger.logWarning(tag, "!@ cannot encrypt $e")
            throw AemGcmCryptoException("Cannot encrypt ", e)
        }
    }

    @Synchronized
    fun decrypt(secretKey: Key, encryptedData: ByteArray): ByteArray {
        try {
            val byteBuffer = ByteBuffer.wrap(encryptedData)

            // Reads back the 4-byte length that encrypt wrote; a negative or oversized value
            // throws, and the catch turns that into AemGcmCryptoException.
            val ivSize = byteBuffer.int
            val iv = ByteArray(ivSize).also {
                byteBuffer.get(it)
            }

            val cipherText = ByteArray(byteBuffer.remaining()).also {
                byteBuffer.get(it)
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_LENGTH, iv))

            // doFinal checks the GCM tag, so a wrong key or altered bytes fail here rather than
            // returning wrong plaintext.
            return cipher.doFinal(cipherText)

        } catch (e: Exception) {
            logger.logWarning(tag, "!@ cannot decrypt $e")
            throw AemGcmCryptoException("Cannot decrypt ", e)
        }
    }
}

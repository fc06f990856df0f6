/*
 * Turns strings into Base64 ciphertext and back, using the keystore key under a fixed alias and
 * leaving the cipher work to AesGcmCrypto. On builds below Marshmallow no key is fetched, and both
 * methods return their input unchanged.
 */
package com.pelvaro.authmanagerlite.crypto

import android.util.Base64
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.BuildUtils
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.core.data.AesGcmCrypto
import com.pelvaro.authmanagerlite.core.data.AndroidKeyStoreWrapper
import org.koin.core.inject
import javax.crypto.SecretKey

class CryptoProvider() : AMLKoinComponent {

    private val tag =  "CryptoProvider"
    private val aemGcmCrypto : AesGcmCrypto by inject()
    private val keyStoreWrapper : AndroidKeyStoreWrapper by inject()
    private val keyAlias = "amlauth"
    /**
     * Assigned only on Marshmallow and above; encrypt and decrypt read it under the same check, so
     * it is never read uninitialized.
     */
    private lateinit var key : SecretKey
    private val buildUtils : BuildUtils by inject()
    private val logger : ILogger by inject()

    init {
        if(buildUtils.isAtLeastMarshmallow()) {
            key = keyStoreWrapper.getOrCreateKey(keyAlias)
        }
    }

    fun encrypt(plainText: String) : String{
        if(buildUtils.isAtLeastMarshmallow()) {
            // toByteArray encodes as UTF-8, which matches the UTF-8 decoding in decrypt.
            val cipherText = aemGcmCrypto.encrypt(key, plainText.toByteArray())
            val cipher = Base64.encodeToString(cipherText, Base64.DEFAULT)
            return cipher
        }
        logger.logWarning(tag, "!@ not encrypting data...")
        return plainText
    }

    fun decrypt(cipher : String) : String{
        if(buildUtils.isAtLeastMarshmallow()) {
            // Base64.DEFAULT output can contain line breaks, and decode skips them.
            val cipherTextWithIv = Base64.decode(cipher, Base64.DEFAULT)
            val plainText = aemGcmCrypto.decrypt(key, cipherTextWithIv).toString(Charsets.UTF_8)
            return plainText
        }
        logger.logWarning(tag, "!@ not decrypting data...")
        return cipher
    }
}

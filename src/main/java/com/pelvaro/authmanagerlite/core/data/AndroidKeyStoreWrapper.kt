/*
 * Supplies an AES secret key from the Android keystore and generates one under the given alias
 * when none exists. getOrCreateKey looks up the alias in the loaded keystore and returns the
 * stored key. If the entry can't be read, it deletes it and has createKey generate a replacement.
 * createKey picks its generator spec by OS level.
 */
package com.pelvaro.authmanagerlite.core.data

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.BuildUtils
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.userinfo.contracts.IUserInfoDbOperationHelperImpl
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.UnrecoverableEntryException
import java.util.Calendar
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.security.auth.x500.X500Principal
import org.koin.core.inject
import org.koin.core.qualifier.named

class AndroidKeyStoreWrapper() : AMLKoinComponent{

    private val tag = "AndroidKeyStoreWrapper"
    private val context : Context by inject()
    private val buildUtils : BuildUtils by inject()

    private val keyStore : KeyStore by inject()

    private val keyGenerator: KeyGenerator by inject()
    private val logger : ILogger by inject()

    private val userInfoDbOperationHelper : IUserInfoDbOperationHelperImpl by inject(named("userInfoDBHelperName"))

    /**
     * The keystore must be loaded before containsAlias, getEntry or deleteEntry are called; the
     * Android keystore is loaded with null because it reads no input stream.
     */
    init {
        keyStore.load(null)
    }

    @Throws(InvalidAlgorithmParameterException::class)
    private fun createKey(alias: String) : SecretKey {
        logger.logInfo(tag, "!@ creating keystore entry for alias...")
        val keyAlgorithmParameterSpec = if (buildUtils.isAtLeastMarshmallow()) {
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setRandomizedEncryptionRequired(false)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        } else {
            // Older builds get a spec valid from now until 30 years later, with a subject named
            // after the alias.
            with(Calendar.getInstance()) {
                val startDate = this
                val endDate = Calendar.getInstance().apply {
                    add(Calendar.YEAR, 30)
                }
                KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSerialNumber(BigInteger.ONE)
                    .setSubject(X500Principal("CN=${alias} CA Certificate"))
                    .run {
                        setStartDate(startDate.time)
                        setEndDate(endDate.time)
                    }
                    .build()
            }

        }
        // The generated key is stored in the keystore under the alias named in the spec, so later
        // getOrCreateKey calls find it through containsAlias.
        keyGenerator.init(keyAlgorithmParameterSpec)
        return keyGenerator.generateKey()
    }

    fun getOrCreateKey(alias: String): SecretKey {
        return if (!keyStore.containsAlias(alias)) {
            createKey(alias)
        } else {
            logger.logInfo(tag, "!@ keystore alias exists...")
            try {
                // An entry of another type throws ClassCastException here; that is not one of the
                // recovered types below, so it is rethrown.
                val masterKey = keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry
                masterKey.secretKey
            } catch (e : Exception){
                // Only these two failures count as a broken entry. The entry is removed and a new
                // key is generated under the same alias, so anything encrypted with the old key
                // can no longer be decrypted.
                if(e is UnrecoverableEntryException || e is KeyStoreException){
                    logger.logWarning(tag, "!@ Exception while getting entry from keystore")
                    val deleted = userInfoDbOperationHelper.getAccountCount()
                    logger.logInfo(tag, "!@ deleted $deleted from database")
                    try {
                        keyStore.deleteEntry(alias)
                    } catch (se : KeyStoreException){
                        logger.logWarning(tag, "!@ keyStoreException while deleting entry from keystore")
                        se.printStackTrace()
                    }
                    return createKey(alias)
                } else{
                    throw e
                }
            }
        }
    }
}

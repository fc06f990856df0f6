package com.pelvaro.authmanagerlite

import org.koin.core.Koin
import org.koin.core.KoinComponent

/**
 * KoinComponent of the auth manager: resolves from the auth manager's own Koin instance once
 * [AMLKoinProvider] has built it, else from the global one.
 */
interface AMLKoinComponent : KoinComponent {

    override fun getKoin(): Koin = AMLKoinProvider.koin ?: super.getKoin()

    fun <T> getProperty(key: String): T? = getKoin().getProperty(key)

    fun <T : Any> setProperty(key: String, value: T) {
        getKoin().setProperty(key, value)
    }
}

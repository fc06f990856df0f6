package com.pelvaro.workspace.helper

import org.koin.core.Koin
import org.koin.core.KoinComponent

/**
 * This is strictly a special KoinComponent which should be used and implemented by WH SDK only.
 */
interface WHKoinComponent: KoinComponent {

    // The SDK's own Koin instance takes precedence over the global one.
    override fun getKoin(): Koin = KoinHolder.getKoin() ?: super.getKoin()

    /**
     * Reads from whichever Koin getKoin resolves, so the SDK-local instance wins once KoinHolder
     * holds one.
     */
    fun <T> getProperty(key: String): T? = getKoin().getProperty(key)

    fun <T> getProperty(key: String, defaultValue: T): T? = getKoin().getProperty(key, defaultValue)

    /**
     * Writes go to the same resolved instance that getProperty reads from.
     */
    fun <T : Any> setProperty(key: String, value: T) {
        getKoin().setProperty(key, value)
    }
}

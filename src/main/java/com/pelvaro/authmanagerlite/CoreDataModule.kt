/*
 * Adds the AesGcmCrypto and AndroidKeyStoreWrapper singletons to a Koin module when invoked.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.core.data.AesGcmCrypto
import com.pelvaro.authmanagerlite.core.data.AndroidKeyStoreWrapper
import org.koin.core.module.Module

internal class CoreDataModule private constructor(): Function1<Module, Unit> {
    /** @suppress */
    companion object {
        @JvmField
        val instance = CoreDataModule()
    }

    /** @suppress */
    override fun invoke(p1: Module) {
        p1.run {
            // createdAtStart = false delays each object until its first lookup, and override =
            // true lets it replace any earlier binding of the same type.
            single(createdAtStart = false, override = true) { AesGcmCrypto() }
            single(createdAtStart = false, override = true) { AndroidKeyStoreWrapper() }
        }
    }
}

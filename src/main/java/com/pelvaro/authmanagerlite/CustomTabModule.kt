/*
 * Binds the custom tab classes into a Koin module when invoked.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.customtab.CustomTabManager
import com.pelvaro.authmanagerlite.customtab.CustomTabsHelper
import org.koin.core.module.Module

internal class CustomTabModule private constructor(): Function1<Module, Unit> {
    companion object {
        @JvmField
        val instance = CustomTabModule()
    }

    /** @suppress */
    override fun invoke(p1: Module) {
        p1.run {
            // As a factory, this gives each caller a new CustomTabsHelper, while the
            // CustomTabManager below is one shared instance built on first lookup.
            factory { CustomTabsHelper() }
            single(createdAtStart = false) { CustomTabManager() }
        }
    }
}

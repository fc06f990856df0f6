/*
 * Registers SessionHolder as a Koin singleton, so all injections share one instance.
 */
package com.pelvaro.authmanagerlite

import org.koin.core.module.Module

internal object SessionModule {

    fun define(module: Module) {
        module.single { SessionHolder() }
    }
}

/*
 * Registers IntConstantSet as a Koin singleton shared by every injection point.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.sso.IntConstantSet
import org.koin.core.module.Module

internal object SsoModule2 {

    fun define(module: Module) {
        module.single { IntConstantSet() }
    }
}

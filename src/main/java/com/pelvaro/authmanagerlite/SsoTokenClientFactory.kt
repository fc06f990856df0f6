/*
 * Builds an SsoTokenClient for a Koin definition. The scope and parameters go unused, so every
 * invoke returns a new client made with no arguments.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.sso.SsoTokenClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class SsoTokenClientFactory private constructor(): Function2<Scope, DefinitionParameters, SsoTokenClient> {
    companion object {
        @JvmField
        val instance = SsoTokenClientFactory()
    }

    override fun invoke(receiver: Scope, it: DefinitionParameters): SsoTokenClient =
        SsoTokenClient()
}

/*
 * Binds a network token source as TokenManager under a name, letting it coexist with other
 * TokenManager bindings.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.TokenManager
import com.pelvaro.authmanagerlite.authtoken.datasource.NwkTokenDataSourceImpl
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object SecondaryTokenNwkModule {

    fun define(module: Module) {
        // A factory gives every lookup a new instance.
        module.factory<TokenManager>(qualifier = named(name = "secondaryTokenNwkDataSourceName")) {
            NwkTokenDataSourceImpl()
        }
    }
}

/*
 * Registers the token repositories and the store auth-type resolver as Koin singletons, so every
 * injection shares one instance per container.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.OidcTokenFetcher
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenRequester
import com.pelvaro.authmanagerlite.authtoken.datasource.DSAuthTokenRepository
import com.pelvaro.authmanagerlite.authtoken.datasource.PrimaryTokenRepository
import org.koin.core.module.Module

internal object AuthTokenModule {

    fun define(module: Module) {
        // Consumers resolve by interface type, so swapping the implementation only touches this
        // binding.
        module.single<TokenRequester> { DSAuthTokenRepository() }
        module.single<OidcTokenFetcher> { PrimaryTokenRepository() }
        module.single { StoreAuthTypeResolver() }
    }
}

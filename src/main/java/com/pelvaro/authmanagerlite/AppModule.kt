/*
 * Registers the library's shared objects in a Koin module: an IO scheduler, token request, storage
 * and status components, network client providers, and common storage and job scheduling. The
 * bindings exist only after the single instance is invoked with a Module. Most entries are
 * singletons built on first lookup, while the token content mapper is a factory that gives each
 * request a new object.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.AuthTokenRequestFactory
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenManager
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenStatusChecker
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenStore
import com.pelvaro.authmanagerlite.authtoken.datasource.AuthTokenDbDataSource
import com.pelvaro.authmanagerlite.authtoken.datasource.PrimaryAuthTokenDbDataSource
import com.pelvaro.authmanagerlite.authtoken.datasource.PrimaryDbHelper
import com.pelvaro.authmanagerlite.authtoken.datasource.SecondaryDbHelper
import com.pelvaro.authmanagerlite.authtoken.datasource.TokenDestroyer
import com.pelvaro.authmanagerlite.common.Placeholders
import com.pelvaro.authmanagerlite.common.contracts.CommonComponent
import com.pelvaro.authmanagerlite.common.contracts.CommonStore
import com.pelvaro.authmanagerlite.common.storage.AmlCommonStore
import com.pelvaro.authmanagerlite.common.storage.AmlJobScheduler
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import com.pelvaro.authmanagerlite.network.contracts.OkHttpClientProvider
import com.pelvaro.authmanagerlite.network.providers.CookieJarProvider as AmlCookieJarProvider
import com.pelvaro.authmanagerlite.network.providers.OkHttpClientProvider as AmlOkHttpClientProvider
import com.pelvaro.authmanagerlite.sso.TokenContentMapper
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal class AppModule private constructor(): Function1<Module, Unit> {
    /** @suppress */
    companion object {
        @JvmField
        val instance = AppModule()
    }

    /** @suppress */
    override fun invoke(p1: Module) {
        p1.run {
            // Lookups must pass this same qualifier, because an unqualified Scheduler request does
            // not match a named definition.
            single<Scheduler>(named("schedulerIO")) { Schedulers.io() }
            single { AuthTokenRequestFactory() }
            single<TokenStatusChecker> { TokenDestroyer() }
            // The two TokenManager bindings share a type, so only their names tell them apart, and
            // the same holds for the two TokenStore bindings below.
            single<TokenManager>(named("secondaryDbDataSourceName")) { AuthTokenDbDataSource() }
            single<TokenManager>(named("primaryDbDataSourceName")) { PrimaryAuthTokenDbDataSource() }
            single<TokenStore>(named("secondaryDbHelper")) { SecondaryDbHelper() }
            single<TokenStore>(named("primaryDBHelper")) { PrimaryDbHelper() }
            factory { TokenContentMapper() }
            // override = true lets this binding replace an earlier CommonComponent definition
            // instead of failing as a duplicate.
            single<CommonComponent>(override = true) { AmlJobScheduler() }
            single { Placeholders() }
            single<OkHttpClientProvider> { AmlOkHttpClientProvider() }
            single<IHttpAMLCookieJarProvider> { AmlCookieJarProvider() }
            single<CommonStore> { AmlCommonStore() }
        }
    }
}

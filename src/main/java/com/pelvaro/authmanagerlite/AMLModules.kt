package com.pelvaro.authmanagerlite

import android.security.keystore.KeyProperties
import com.pelvaro.authmanagerlite.authtoken.datasource.AuthTokenDataSource
import com.pelvaro.authmanagerlite.authtoken.datasource.PrimaryDbTokenRepository
import com.pelvaro.authmanagerlite.authtoken.datasource.SecondaryTokenRepository
import com.pelvaro.authmanagerlite.common.Placeholders
import com.pelvaro.authmanagerlite.common.storage.CommonStorage
import com.pelvaro.authmanagerlite.network.RetrofitServiceProvider
import com.pelvaro.authmanagerlite.network.providers.CookieJarProvider
import com.pelvaro.authmanagerlite.network.client.OkHttpClientProvider
import com.pelvaro.authmanagerlite.sso.TokenContentMapper
import com.pelvaro.authmanagerlite.sso.TrustedPackages
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.security.KeyStore
import javax.crypto.KeyGenerator
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

private val appModule = module {
    factory<Scheduler> { Schedulers.io() }
    single { Placeholders() }
    factory { CommonStorage() }
    factory { OkHttpClientProvider() }
    factory { CookieJarProvider() }
    single { AuthTokenDataSource() }
    single { PrimaryDbTokenRepository() }
    single { SecondaryTokenRepository() }
    // The base URL property must be set before first resolution or getProperty throws; it is fixed
    // afterwards.
    single { RetrofitServiceProvider(getProperty("retrofitBaseUrl")) }
    single { TokenContentMapper() }
}

private val sessionModule = module {
    single { AuthenticatedSessionData() }
}

private val authTokenModule = module {}
private val secondaryTokenNwkModule = module {}

private val tokenRepositoryModule = module {
    // Single, so the secure-store flag is read only on first resolution; changing it later never
    // switches the repository in use.
    single<TokenRepository>(named("primaryTokenRepo")) {
        val authManagerProperties: AuthManagerProperties = get()
        when (authManagerProperties.isSecureStoreEnabled) {
            true -> get<KeyStoreTokenRepository>()
            else -> get<PrimaryDbTokenRepository>()
        }
    }
}

private val authManagerModule = module {
    single { AuthManagerCore() }
    single<AMLAPITokenDecoder> { AMLAPITokenDecoder() }
    single { AMLJwtTokenDecoder() }
}

private val authStateModule = module {}

private val authenticationApiModule = module {
    factory { AuthenticationManagerApi() }

}

private val authenticationNwkModule = module {}

private val userInfoModule = module {}
private val userInfoDataSourceModule = module {}

private val userInfoNwkModule = module {
}

private val clientDependencyModule = module {
    // The client's dependency is supplied as a Koin property by the host app
    single<IAMLClientDependency>(named("amlClientDependency"), override = true) { AMLKoinProvider.koin!!.getProperty("amlClientDependencyProperty") as IAMLClientDependency }
    // override = true lets this replace any earlier definition with the same qualifier instead of
    // failing at load.
    single<IAMLClientDependency>(named("amlClientDependencyWrapper"), override = true) { AMLClientDependencyWrapper() as IAMLClientDependency }
}

private val keyStoreModule = module {
    // The returned KeyStore is unloaded; callers must call load(null) before reading entries. One
    // instance is shared.
    single { KeyStore.getInstance("AndroidKeyStore") }
    // Shared generator, so an init by one caller carries over to the next.
    single { KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore") }
}

private val cryptoModule = module {
}

private val ssoModule = module {

    factory { TrustedPackages() }

}

private val ssoModule2 = module {

}

private val tokenDecoderModule = module {

}

private val tokenExchangeModule = module {

}

val modules = arrayListOf<Module>(
    appModule,
    sessionModule,
    clientDependencyModule,
    authTokenModule,
    secondaryTokenNwkModule,
    tokenRepositoryModule,
    authManagerModule,
    authStateModule,
    authenticationApiModule,
    authenticationNwkModule,
    keyStoreModule,
    cryptoModule,
    ssoModule,
    userInfoNwkModule,
    ssoModule2,
    tokenDecoderModule,
    tokenExchangeModule,
    userInfoDataSourceModule,
    userInfoModule
)

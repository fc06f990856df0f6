/*
 * Builds the Koin dependency graph for the auth library and exposes it as the public modules list.
 * Each private module groups bindings for one area: networking and storage, session, token
 * verification, custom-tab sign-in, host-supplied client dependency, keystore crypto, SSO trust
 * checks, token parsing and OAuth exchange. A factory binding builds a new object on every lookup,
 * while a single binding is created once and shared inside the Koin container. Calls such as
 * AppModule.instance(this) hand the module DSL to helpers that add more bindings into the same
 * module. Named qualifiers tell apart several implementations of one type, so callers must ask for
 * them by those exact names.
 */
package com.pelvaro.authmanagerlite

import android.security.keystore.KeyProperties
import com.pelvaro.authmanagerlite.authcode.PKCECodeVerifierUtil
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenCallback
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenErrorHandler
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenVerifier
import com.pelvaro.authmanagerlite.authtoken.datasource.DSAuthTokenProvider
import com.pelvaro.authmanagerlite.authtoken.datasource.PrimaryIpcDataSource
import com.pelvaro.authmanagerlite.authtoken.datasource.PrimaryOidcNetworkDataSource
import com.pelvaro.authmanagerlite.authtoken.datasource.WebLogout
import com.pelvaro.authmanagerlite.common.BuildUtils
import com.pelvaro.authmanagerlite.common.LogcatLogger
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.crypto.CryptoProvider
import com.pelvaro.authmanagerlite.customtab.AuthRedirectHelper
import com.pelvaro.authmanagerlite.customtab.CustomTabLauncher
import com.pelvaro.authmanagerlite.data.xml.AuthCallbackParser
import com.pelvaro.authmanagerlite.data.xml.DateTimeParser
import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import com.pelvaro.authmanagerlite.network.providers.CookieJarProviderWrapper
import com.pelvaro.authmanagerlite.oauth.refresh.OAuthTokenDataSource
import com.pelvaro.authmanagerlite.oauth.refresh.OAuthTokenStore
import com.pelvaro.authmanagerlite.oauth.refresh.OIDCDiscoveryEndpointNetworkDataSource
import com.pelvaro.authmanagerlite.oauth.refresh.OIDCDiscoveryRepository
import com.pelvaro.authmanagerlite.oauth.refresh.OidcPrimaryIpcDataSource
import com.pelvaro.authmanagerlite.oauth.refresh.RefreshTokenRepository
import com.pelvaro.authmanagerlite.oauth.refresh.TokenDbDataSource
import com.pelvaro.authmanagerlite.sso.AppCertHashGenerator
import com.pelvaro.authmanagerlite.sso.DbUtils
import com.pelvaro.authmanagerlite.sso.TrustedAppVerifier
import com.pelvaro.authmanagerlite.sso.TrustedAppsTokenScheduler
import com.pelvaro.authmanagerlite.token.source.TokenDataSource
import com.pelvaro.authmanagerlite.token.source.TokenSink
import com.pelvaro.authmanagerlite.authtoken.datasource.AuthTokenDataSource
import com.pelvaro.authmanagerlite.authtoken.datasource.PrimaryDbTokenRepository
import com.pelvaro.authmanagerlite.authtoken.datasource.SecondaryTokenRepository
import com.pelvaro.authmanagerlite.common.Placeholders
import com.pelvaro.authmanagerlite.common.storage.CommonStorage
import com.pelvaro.authmanagerlite.network.RetrofitServiceProvider
import com.pelvaro.authmanagerlite.network.providers.CookieJarProvider
import com.pelvaro.authmanagerlite.network.providers.OkHttpClientProvider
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
    // Although this is a factory, Schedulers.io() hands back RxJava's shared IO scheduler, so
    // every lookup gets the same pool.
    factory<Scheduler> { Schedulers.io() }
    factory { CommonStorage() }
    factory { OkHttpClientProvider() }
    factory { CookieJarProvider() }
    single { AuthTokenDataSource() }
    single { PrimaryDbTokenRepository() }
    single { SecondaryTokenRepository() }
    // The retrofitBaseUrl property is read only when this singleton is first resolved, so the host
    // must set it on Koin before anything asks for RetrofitServiceProvider.
    single { RetrofitServiceProvider(getProperty("retrofitBaseUrl")) }
    AppModule.instance(this)
    single<Logger2> { LogcatLogger() }
    single { BuildUtils() }
    // The lambda gets the scope and the parameters passed at lookup time. Because this is a
    // single, only the parameters from the first lookup shape the shared instance.
    single { GsonFactory.instance(this, it) }
}

private val sessionModule = module {
    single { AuthenticatedSessionData() }
}

private val authTokenModule = module {
    AuthTokenModule.define(this)
    // The three TokenVerifier factories below differ only by qualifier. A lookup without one of
    // these names does not pick any of them.
    factory<TokenVerifier>(named("primaryTokenOidcNwkDataSourceName")) { PrimaryOidcNetworkDataSource() }
    factory<TokenVerifier>(named("primaryTokenIPCDataSourceName")) { PrimaryIpcDataSource() }
    factory<TokenVerifier>(named("primaryTokenAthenaNwkDataSourceName")) { DSAuthTokenProvider() }
    // WebLogout is the one shared TokenErrorHandler.
    single<TokenErrorHandler> { WebLogout() }
}
private val secondaryTokenNwkModule = module { SecondaryTokenNwkModule.define(this) }

private val tokenRepositoryModule = module {
    // This alias resolves the PrimaryDbTokenRepository singleton from appModule, so both lookups
    // share one object. It needs appModule loaded in the same container.
    single<TokenRepository>(named("primaryTokenRepo")) { get<PrimaryDbTokenRepository>() }
}

private val authManagerModule = module {
    single { AuthManagerCore() }
}

private val authStateModule = module {
    // Callers asking for IAppStateHelper get one shared ActivityManagerBackgroundChecker.
    single<IAppStateHelper> { ActivityManagerBackgroundChecker() }
}

private val authenticationApiModule = module {
    CustomTabModule.instance(this)
    // CustomTabLauncher is the shared TokenCallback.
    single<TokenCallback> { CustomTabLauncher() }
    single { AuthRedirectHelper() }
}

private val authenticationNwkModule = module {
    single<ICookieJarProviderWrapper> { CookieJarProviderWrapper() }
}

private val userInfoModule = module { UserInfoModule.define(this) }
private val userInfoDataSourceModule = module { UserInfoDataSourceModule.define(this) }

private val userInfoNwkModule = module {
}

/**
 * The host's object is read through AMLKoinProvider.koin. If that is still null when this is
 * resolved, the !! throws. The cast fails if the property holds another type. override = true lets
 * both definitions replace earlier ones with the same name.
 */
private val clientDependencyModule = module {
    // The client's dependency is supplied as a Koin property by the host app
    single<IAMLClientDependency>(named("amlClientDependency"), override = true) { AMLKoinProvider.koin!!.getProperty<IAMLClientDependency>("amlClientDependencyProperty") as IAMLClientDependency }
    // The wrapper is registered under its own name so it can sit beside the raw host dependency.
    single<IAMLClientDependency>(named("amlClientDependencyWrapper"), override = true) { AMLClientDependencyWrapper() }
}

private val keyStoreModule = module {
    // KeyStore.getInstance returns an unloaded keystore, so users of this singleton must call load
    // before reading entries.
    single { KeyStore.getInstance("AndroidKeyStore") }
    // This AES generator is backed by AndroidKeyStore and must be initialised with a key spec
    // before generateKey. Being shared, it keeps the last spec given.
    single { KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore") }
}

private val cryptoModule = module {
    CoreDataModule.instance(this)
    single { CryptoProvider() }
    factory { DbUtils() }
}

private val ssoModule = module {

    factory { TrustedPackages() }
    single { AppCertHashGenerator() }
    single { TrustedAppVerifier() }
    single { TrustedAppsTokenScheduler() }
    // As a factory, each lookup can pass its own parameters to SsoTokenClientFactory and get a new
    // client.
    factory { SsoTokenClientFactory.instance(this, it) }

}

private val ssoModule2 = module {
    SsoModule2.define(this)
}

private val tokenDecoderModule = module {
    factory { AuthCallbackParser() }
    factory { DateTimeParser() }
}

private val tokenExchangeModule = module {
    single { PKCECodeVerifierUtil() }
    single { OIDCDiscoveryEndpointNetworkDataSource() }
    single { OIDCDiscoveryRepository() }
    single { RefreshTokenRepository() }
    single<TokenSink> { OAuthTokenStore() }
    // The network, database and IPC token sources share the TokenDataSource type and are picked
    // only by these names. Each lookup builds a new one.
    factory<TokenDataSource>(named("oAuthTokenNetworkDataSourceName")) { OAuthTokenDataSource() }
    factory<TokenDataSource>(named("oAuthTokenDbDataSourceName")) { TokenDbDataSource() }
    factory<TokenDataSource>(named("oAuthTokenIPCDataSourceName")) { OidcPrimaryIpcDataSource() }
}

/**
 * Koin must load this list as a whole, because some definitions resolve types bound in other
 * modules, such as primaryTokenRepo resolving the repository from appModule.
 */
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

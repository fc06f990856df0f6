/*
 * Exposes the auth manager's operations to Java callers as static methods through @JvmStatic. Each
 * method forwards to one member of the AuthManagerCore instance that Koin injects, with no logic
 * of its own. The instance comes from the Koin that AMLKoinComponent picks, so that instance needs
 * the AuthManagerCore binding before the first call. Sync methods hand back the result directly;
 * async ones report through a callback, and store info through an Observable.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.TokenResponseCallback
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.userinfo.contracts.ActiveStoreCallback
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback
import io.reactivex.Observable
import org.koin.core.inject

/**
 * The auth manager's public entry points; each hands on to [AuthManagerLiteImpl].
 */
object TokenProviderService : AMLKoinComponent {

    /**
     * Lazy: resolved on the first call to any method here, then reused by every later one.
     */
    private val authManagerLite: AuthManagerCore by inject()

    @JvmStatic
    fun getTokenForRequestSync(tokenRequest: TokenRequestParams): Result<RequestTokenResponse> =
        authManagerLite.fetchToken(tokenRequest)

    /**
     * Unlike getTokenForRequestSync, this forwards to fetchTokenDefault rather than fetchToken.
     */
    @JvmStatic
    fun getTokenForRequestWithSanitizedAuthChallengeSync(tokenRequest: TokenRequestParams): Result<RequestTokenResponse> =
        authManagerLite.fetchTokenDefault(tokenRequest)

    /**
     * Passes true for the flag that the offline variant below sets to false.
     */
    @JvmStatic
    fun getTokenForRequestAsync(tokenRequest: TokenRequestParams, tokenResponseCallback: TokenResponseCallback) =
        authManagerLite.fetchTokenAsync(tokenRequest, tokenResponseCallback, true)

    /** Like [getTokenForRequestAsync], but answers from stored tokens only, without the network. */
    @JvmStatic
    fun getTokenForRequestOfflineAsync(tokenRequest: TokenRequestParams, tokenResponseCallback: TokenResponseCallback) =
        authManagerLite.fetchTokenAsync(tokenRequest, tokenResponseCallback, false)

    @JvmStatic
    fun getActiveStoreUrlSync(): String? = authManagerLite.getActiveStoreUrl()

    @JvmStatic
    fun getActiveStoreUrlAsync(activeStoreCallback: ActiveStoreCallback) =
        authManagerLite.fetchActiveStoreUrl(activeStoreCallback)

    @JvmStatic
    fun setActiveStoreUrl(storeUrl: String) = authManagerLite.setStoreUrlAsync(storeUrl)

    @JvmStatic
    fun getActiveStoreInfo(): Observable<StoreInfo> = authManagerLite.observeStoreInfo()

    /**
     * The suppression covers the deprecated implementation method called here.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun getActiveStoreInfoFromCWALegacy(): StoreInfo? = authManagerLite.getStoreInfoLegacy()

    @JvmStatic
    fun getAuthTypeForStoreUrl(storeUrl: String): String? = authManagerLite.resolveAuthTypeName(storeUrl)

    @JvmStatic
    fun getAuthTypeForStoreUrlAsync(storeUrl: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback) =
        authManagerLite.fetchAuthType(storeUrl, ctxStoreAuthTypeCallback)

    /**
     * Forwards to isCipdsAuth, so only types that check accepts count as supported.
     */
    @JvmStatic
    fun isAuthTypeSupported(authType: String): Boolean = authManagerLite.isCipdsAuth(authType)

    @JvmStatic
    fun logout(storeUrl: String) = authManagerLite.logout(storeUrl)

    @JvmStatic
    fun offlineLogout(storeUrl: String) = authManagerLite.logoutOffline(storeUrl)

    @JvmStatic
    fun onAuthDomainChanged(oldAuthDomain: String) = authManagerLite.onAuthDomainChanged(oldAuthDomain)

    /**
     * Forwards to startCleanup.
     */
    @JvmStatic
    fun cleanDatabase() = authManagerLite.startCleanup()

    /** The store's single-sign-on state as JSON ([com.pelvaro.authmanagerlite.data.model.SSOTokens]). */
    @JvmStatic
    fun getSSOTokens(storeUrl: String): String? = authManagerLite.getPreference(storeUrl)

    /** Saves the single-sign-on state given as JSON; true when it was saved. */
    @JvmStatic
    fun setSSOTokens(ssoTokens: String): Boolean = authManagerLite.hasPreference(ssoTokens)
}

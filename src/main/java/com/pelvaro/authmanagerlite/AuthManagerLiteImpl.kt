package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.AuthTokenRequestFactory
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenRequester
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenResponseCallback
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.oauth.refresh.RefreshTokenRepository
import com.pelvaro.authmanagerlite.sso.AuthDomainChangedService
import com.pelvaro.authmanagerlite.sso.CleanDatabaseService
import com.pelvaro.authmanagerlite.sso.LogoutService
import com.pelvaro.authmanagerlite.sso.OfflineLogoutService
import com.pelvaro.authmanagerlite.userinfo.contracts.ActiveStoreCallback
import com.pelvaro.authmanagerlite.userinfo.contracts.StoreInfoManager
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback
import io.reactivex.Completable
import io.reactivex.CompletableOnSubscribe
import io.reactivex.Observable
import io.reactivex.Scheduler
import java.net.MalformedURLException
import java.net.URL
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * Entry point to access AuthManagerLite functionalities.
 */
internal class AuthManagerLiteImpl: AMLKoinComponent {

    /**
     * Background scheduler that the asynchronous methods subscribe on.
     */
    private val scheduler: Scheduler by inject(named("schedulerIO"))
    private val dsAuthUtils: AuthTokenRequestFactory by inject()
    private val secondaryTokenRepository: TokenRequester by inject()
    private val userInfoRepository: StoreInfoManager by inject(named("userInfoRepositoryName"))
    private val ctxStoreSdkHelper: StoreAuthTypeResolver by inject()
    private val oAuthTokenRepository: RefreshTokenRepository by inject()

    /**
     * The base URL property is written only while it is unset. For example, a first call with
     * store A fixes A, and a later call with store B leaves A in place. When the property is
     * unset, url must be non-null.
     */
    private fun setRetrofitBaseUrl(url: URL?){
        if(getProperty<String>("retrofitBaseUrl") == null){
            setProperty("retrofitBaseUrl", dsAuthUtils.toBaseUrlString(url!!))
        }
    }

    private fun applyBaseUrl(storeUrl: String) {
        try {
            // A malformed store URL falls back to a fixed URL, so the base URL property still gets
            // written before the logout job starts.
            setRetrofitBaseUrl(citrix.java.net.URL.createObject(storeUrl))
        } catch (exception: MalformedURLException){
            setRetrofitBaseUrl(citrix.java.net.URL.createObject("https://www.vendor.example"))
        }
    }

    /**
     * Whenever the user wants to fetch the token that is the term that's used access information.
     * This token field is filled in to the [TokenRequestParams] attribute.
     *
     * @param tokenRequest the input parameters required to fetch a token based on various authentication schemes.
     *
     * @return the response is provided as [Result].
     */
    fun fetchToken(tokenRequest: TokenRequestParams): Result<RequestTokenResponse> {
        // The base URL is set before the token request, but it changes only on the first call.
        setRetrofitBaseUrl(tokenRequest.url)

        // blockingLast blocks the calling thread until the stream completes and returns its final
        // emission. An empty stream throws NoSuchElementException, and a stream error is rethrown
        // here.
        return secondaryTokenRepository.getTokenForRequest(tokenRequest)
            .blockingLast()
    }

    /**
     * Returns the last store URL emitted by the user info repository.
     */
    fun getActiveStoreUrl(): String? {
        // Waits for observeStoreUrl to complete, so this returns only once that stream terminates.
        return userInfoRepository.observeStoreUrl()
            .blockingLast()
    }

    /**
     * Whenever the user wants to pre-emptively fetch the token periodically that is the term that's used access information.
     * This token field is filled in to the [TokenRequestParams] attribute.
     *
     * @param tokenRequest the input parameters required to fetch a token based on various authentication schemes.
     * @param tokenResponseCallback if registered, provides the response to the corresponding callback.
     */
    fun fetchTokenAsync(tokenRequest: TokenRequestParams, tokenResponseCallback: TokenResponseCallback, shouldLog: Boolean = true) {
        setRetrofitBaseUrl(tokenRequest.url)

        // Every emission reaches the callback. A stream error is turned into Result.Failure
        // instead of going to the global RxJava handler.
        secondaryTokenRepository.getTokenForRequest(tokenRequest, shouldLog)
            .subscribeOn(scheduler)
            .subscribe({ response ->
                tokenResponseCallback.onTokenFetchResponse(response)
            }, { throwable ->
                tokenResponseCallback.onTokenFetchResponse(Result.Failure(throwable))
            })
    }

    /**
     * Fetch the active store URL. An empty string is reported on error.
     *
     * @param activeStoreCallback if registered, provides the response to the corresponding callback.
     */
    fun fetchActiveStoreUrl(activeStoreCallback: ActiveStoreCallback) {
        // Errors are reported to the callback as an empty string rather than as an exception.
        userInfoRepository.observeStoreUrl()
            .subscribeOn(scheduler)
            .subscribe({ response ->
                activeStoreCallback.onStoreUrlFetchResponse(response!!)
            }, { throwable ->
                activeStoreCallback.onStoreUrlFetchResponse("")
            })
    }

    /**
     * Method to perform a complete user logout.
     *
     * @param storeUrl The server address to whom to execute the logout request.
     */
    fun logout(storeUrl: String) {
        // The base URL must be applied before the logout job starts.
        applyBaseUrl(storeUrl)
        LogoutService.operationId(storeUrl)
    }

    /**
     * Method to perform an offline user logout.
     *
     * @param storeUrl The server address to whom to execute the logout request.
     */
    fun logoutOffline(storeUrl: String) {
        // Uses the same base URL handling as logout, including the fallback URL.
        applyBaseUrl(storeUrl)
        OfflineLogoutService.operationId(storeUrl)
    }

    /**
     * Fetches the authentication type for the given server address and reports it to the callback.
     *
     * @param url The server address whose auth configuration is passed to the [CtxStoreAuthTypeCallback].
     * @param ctxStoreAuthTypeCallback If registered, provides the response to the corresponding callback.
     */
    fun fetchAuthType(url: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback){
        ctxStoreSdkHelper.fetchAuthTypeAsync(url, ctxStoreAuthTypeCallback)
    }

    /**
     * Returns a given Store's Preference value
     *
     * @param storeUrl URL of the store
     *
     * @return Store Preference Value
     */
    fun getPreference(storeUrl: String): String? {
        return userInfoRepository.getPreference(storeUrl)
    }

    /**
     * Whenever the user wants to fetch the token that is the term that's used access information.
     * This token field is filled in to the [TokenRequestParams] attribute.
     *
     * @param tokenRequest the input parameters required to fetch a token based on various authentication schemes.
     * @return the response is provided as [Result].
     */
    fun fetchTokenDefault(tokenRequest: TokenRequestParams): Result<RequestTokenResponse> {
        setRetrofitBaseUrl(tokenRequest.url)

        return secondaryTokenRepository.getToken(tokenRequest)
            .blockingLast()
    }

    /**
     * Passes the given SSO tokens to the user info repository.
     *
     * @param ssoTokens SSO tokens to check
     * @return the user info repository's result for the given SSO tokens.
     */
    fun hasPreference(ssoTokens: String) : Boolean {
        return userInfoRepository.hasPreference(ssoTokens)
    }

    /**
     * Returns the [StoreInfo].
     *
     * @return StoreInfo
     */
    @Deprecated("This is just to support legacy.")
    fun getStoreInfoLegacy(): StoreInfo? {
        return userInfoRepository.getStoreInfo()
    }

    /**
     * Checks whether the given auth type is a CIPDS auth type.
     *
     * @return Boolean value.
     */
    fun isCipdsAuth(type: String): Boolean {
        return ctxStoreSdkHelper.isCipdsAuth(type)
    }

    fun observeStoreInfo(): Observable<StoreInfo> {
        return userInfoRepository.observeStoreInfo()
    }

    /**
     * Starts the [AuthDomainChangedService] for the previous auth domain.
     * @param oldAuthDomain the auth domain that was changed.
     */
    fun onAuthDomainChanged(oldAuthDomain: String) {
        AuthDomainChangedService.operationId(oldAuthDomain)
    }

    /**
     * Starts the database cleanup service.
     */
    fun startCleanup() {
        CleanDatabaseService.operationId()
    }

    /**
     * Sets the given store URL on the user info repository asynchronously.
     * @param storeUrl store url string to be set
     */
    fun setStoreUrlAsync(storeUrl: String) {

        // setStoreUrl runs on the scheduler, off the caller's thread. subscribe() has no error
        // consumer, so an exception thrown here is routed to the global RxJava error handler.
        Completable.create(
            CompletableOnSubscribe {
                userInfoRepository.setStoreUrl(storeUrl)
            }
        )
        .subscribeOn(scheduler)
        .subscribe()

    }

    /**
     * Resolves the authentication type name for the given url.
     *
     * @param url store url for which authentication type is resolved
     */
    fun resolveAuthTypeName(url: String) : String?{
        return ctxStoreSdkHelper.resolveAuthTypeName(url)
    }

    // Checks whether an OAuth token is stored for the given store.
    fun hasStoredToken(storeUrl: String):Boolean {
        return oAuthTokenRepository.hasStoredToken(storeUrl)
    }
}

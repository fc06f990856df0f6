/*
 * Gets an OAuth token for a store URL in one of two ways: a refresh-token POST to the token
 * endpoint, or an interactive OIDC authorization-code flow. The interactive path runs queryToken
 * on the inherited scheduler and blocks the caller in awaitLatch. Meanwhile the callbacks
 * onTokenResult, onTokenError, handleResponse, onWebViewError and onFailure, plus queryToken's own
 * branches, write the shared tokenResult field, and most of them then call dispose().
 * resultToObservable reads tokenResult only after the latch returns. The refresh path,
 * queryStoreUrl through fetchRefreshedToken, does a blocking POST, saves a new token, and deletes
 * stored tokens on any non-200 reply.
 */
package com.pelvaro.authmanagerlite.oauth.refresh

import com.pelvaro.authmanagerlite.authtoken.TokenNetworkDataSourceBase
import com.pelvaro.authmanagerlite.common.AuthEvents
import com.pelvaro.authmanagerlite.common.contracts.AuthEvent
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthType
import com.pelvaro.authmanagerlite.data.model.ErrorBody
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OIDCEndpointParams
import com.pelvaro.authmanagerlite.data.xml.AuthCallbackParser
import com.pelvaro.authmanagerlite.data.xml.OAuthTokenParser
import com.pelvaro.authmanagerlite.network.RetrofitServiceProvider
import com.pelvaro.authmanagerlite.authcode.OidcAuthorizationSession
import com.pelvaro.authmanagerlite.authcode.OidcDbDataParams
import com.pelvaro.authmanagerlite.authcode.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.authcode.TokenExchangeCodeQueryParams
import com.pelvaro.authmanagerlite.token.source.TokenDataSource
import com.pelvaro.authmanagerlite.token.source.TokenSink
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.observers.DisposableCompletableObserver
import org.koin.core.inject
import retrofit2.Response

class OAuthTokenDataSource : TokenNetworkDataSourceBase(), TokenDataSource {

    private val networkProvider: RetrofitServiceProvider by inject()
    private val logger: Logger2 by inject()
    /**
     * Used by saveToken and deleteTokens; the code-exchange result in handleResponse goes through
     * oidcDbHelper, a second TokenSink injection.
     */
    private val dbOperationHelper: TokenSink by inject()
    private val oidcAuthorizeQueryParamParser:AuthCallbackParser by inject()
    private val oidcDiscoveryEndpointRepository: OIDCDiscoveryRepository by inject()
    private val oidcDbHelper: TokenSink by inject()
    protected val gson: Gson by inject()
    private val logTag = "OAuthTokenNetworkDataSource"
    private val invalidGrantError = "invalid_grant"

    /**
     * Assigned in queryToken before requestToken; getStoreUrl throws
     * UninitializedPropertyAccessException if called earlier, which is why onTokenResult checks
     * isInitialized.
     */
    private lateinit var oidcTokenContext : OidcAuthorizationSession
    lateinit var codeExchangeParam: TokenExchangeCodeQueryParams
    /**
     * Stays null until some path assigns it; a null value falls to the else branch of
     * resultToObservable and becomes NoDataError.
     */
    private var tokenResult : Result<OAuthToken>? = null

    override fun getResultClass(): Class<out AuthEvent<String>> {
        return AuthEvents.OidcCodeFetchSuccess::class.java
    }

    override fun getErrorClass(): Class<out AuthEvent<Throwable>> {
        return AuthEvents.OidcCodeFetchFailure::class.java
    }

    override fun getSessionToken(): AuthType {
        return AuthType.OAUTH
    }

    override fun getStoreUrl(): String {
        return oidcTokenContext.buildAuthorizationUrl()
    }

    override fun onTokenResult(data: String) {
        logger.logInfo(logTag, "!@ OIDC flow success...")
        val parsedData = oidcAuthorizeQueryParamParser.parseCallback(data)

        // The callback's state must match this session's state before its code is exchanged;
        // parsedData.code!! throws if the callback carries no code.
        if(::oidcTokenContext.isInitialized && parsedData.isStateValid(oidcTokenContext.state)){
            codeExchangeParam = TokenExchangeCodeQueryParams(parsedData.code!!, "authorization_code",
                    oidcTokenContext.athenaClientId, oidcTokenContext.authDomain, oidcTokenContext.codeVerifier,
                    oidcTokenContext.oidcDiscoveryEndpoint.tokenEndpoint!!,
                    oidcTokenContext.oauthRedirectUri, oidcTokenContext.storeUrl,
                    oidcTokenContext.userId, oidcTokenContext.scope)
            // Exchanges the code for tokens with persist set to true; this class's handleResponse
            // override parses and stores the resulting token.
            executeCall(networkProvider.getService().postForm(codeExchangeParam.tokenEndpointUrl, codeExchangeParam.toQueryMap()), true)
        }
        else {
            // A state mismatch is reported as Failure, which resultToObservable turns into
            // NoDataError.
            tokenResult = Result.Failure(AMLException("oidc query params mismatched, can't generate token"))
            dispose()
        }
    }

    override fun onTokenError(error: Throwable) {
        logger.logInfo(logTag, "!@ OIDC flow failed with error: ${error}")
        // Cancelled keeps the original error, and resultToObservable re-emits it unchanged, unlike
        // Failure.
        tokenResult = Result.Cancelled(error)
        dispose()
    }

    override fun queryStoreUrl(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<String> {
        logger.logInfo(logTag,"!@ getAccessToken tokenEndpointRefreshQueryParams flow...")
        // The refreshed OAuthToken is switch-mapped through AccessTokenMapper into the String
        // stream the caller receives.
        return fetchRefreshedToken(tokenEndpointRefreshQueryParams).switchMap(AccessTokenMapper)
    }

    override fun queryToken(queryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> {
        // The work runs on the inherited scheduler while the calling thread waits in awaitLatch.
        Completable.create {
            val oidcConfig = queryParams.oidcConfiguration
            try {
                // Three outcomes: prompt not allowed gives Cancelled, app in background gives
                // CancelledAppInBackground, otherwise the interactive flow starts.
                if (!queryParams.showAuthPrompt) {
                    tokenResult = Result.Cancelled(AMLException("Consumer asked not to show auth prompt, cancelling request..."))
                }
                else if(!isNotAndroidQOrLaterInBackground()){
                    tokenResult = Result.CancelledAppInBackground(AMLException("Application in background, oidc flow cancelled...."))

                }
                else {
                    // blockingLast holds the scheduler thread until discovery finishes; an empty
                    // or failed stream throws, and the catch below records Failure.
                    val oidcEndpoints = oidcDiscoveryEndpointRepository.fetchOidcEndpoints(OIDCEndpointParams(oidcConfig.oauthDiscoveryEndpointUrl)).blockingLast()
                    oidcTokenContext = OidcAuthorizationSession(queryParams.ctxAuthDomain, queryParams.storeUrl, queryParams.userId, oidcConfig, oidcEndpoints)
                    requestToken(queryParams.storeUrl)
                    // Returning here skips dispose so the session stays open until a callback
                    // writes tokenResult.
                    return@create
                }
               // Reached only from the two cancellation branches above.
               dispose()

            } catch (e: RuntimeException) {
                logger.logWarning(logTag, "!@ Caught exception while getting Refresh Token ${e}")
                tokenResult = Result.Failure(e)
                dispose()
            }
        }.subscribeOn(scheduler).
                subscribe(object : DisposableCompletableObserver() {
                    override fun onComplete() {

                    }
                    // Errors that escape the create block are recorded as Failure.
                    override fun onError(e: Throwable) {
                        tokenResult = Result.Failure(e)
                        logger.logWarning(logTag, "Error in getting RefreshToken ${e.message}")
                        dispose()
                    }
                })

        // The result is read only after the latch returns, so whichever path assigned tokenResult
        // last decides the outcome.
        awaitLatch()
        return resultToObservable()
    }

    override fun saveToken(oidcDbParam: OidcDbDataParams) {
        dbOperationHelper.receiveToken(oidcDbParam)
    }

    override fun deleteTokens(storeUrl: String) {
        dbOperationHelper.receiveStoreUrl(storeUrl)
    }

    override fun hasTokens(storeUrl: String): Boolean {
        // Token presence cannot be queried through this source.
        throw UnsupportedOperationException()
    }

    private fun fetchRefreshedToken(queryParams : TokenEndpointRefreshQueryParams) : Observable<OAuthToken> {
        return Observable.create { emitter ->
            try {
                logger.logInfo(logTag,"!@ going to renew oauth token, existing token length, r: ${queryParams.refreshToken.length} a: ${queryParams.accessToken.length}")
                // execute() is synchronous and runs on whatever thread subscribes to this
                // Observable.
                val oidcRefreshResponse = networkProvider.getService().postForm(queryParams.tokenEndpointUrl, queryParams.toMap()).execute()
                if (oidcRefreshResponse.code() == 200) {
                    logger.logInfo(logTag,"!@ OAuth token Refreshed")
                    val parsedToken = OAuthTokenParser(oidcRefreshResponse.body().toString()).parseValidated()
                    saveToken(queryParams.toDbParam(parsedToken))
                    emitter.onNext(parsedToken)
                    emitter.onComplete()
                } else {
                    // A 400 whose JSON error field is "invalid_grant" means the refresh token is
                    // no longer usable, so the stored tokens are deleted and NoDataError is
                    // emitted. Any other non-200 code also deletes the tokens but emits
                    // UnexpectedResponseCode.
                    if (oidcRefreshResponse.code() == 400 && isInvalidGrantResponse(oidcRefreshResponse.errorBody()?.string())) {
                        deleteTokens(queryParams.storeUrl)
                        logger.logInfo(logTag,"!@ 400 response with invalid_grant error, go to OIDC login")
                        // tryOnError does not throw if the downstream has already been disposed.
                        emitter.tryOnError(NoDataError())
                    } else {
                        deleteTokens(queryParams.storeUrl)
                        logger.logWarning(logTag,"!@ Unexpected response type from server ${oidcRefreshResponse.code()} ${oidcRefreshResponse.errorBody()?.string()}")
                        emitter.tryOnError(UnexpectedResponseCode(oidcRefreshResponse.code()))
                    }
                }
            } catch (e: AMLException) {
                logger.logWarning(logTag,"!@ Error parsing oidc discovery endpoints $e")
                emitter.tryOnError(e)
            }
        }
    }

    override fun handleResponse(responseBody: Response<String>, persist: Boolean) {
        logger.logInfo(logTag, "!@ token generated successfully, saving...")
        // The exchange parameters exist only after onTokenResult passed the state check; without
        // them the result is Failure.
        if(::codeExchangeParam.isInitialized){
            val oauthToken = OAuthTokenParser(responseBody.body().toString()).parseValidated()
            oidcDbHelper.receiveToken(codeExchangeParam.toDbDataParams(oauthToken))
            tokenResult = Result.Success(oauthToken)
            dispose()
        }
        else {
            tokenResult = Result.Failure(AMLException("Token params not initialized"))
        }
    }


    override fun onWebViewError(throwable: Throwable) {
        logger.logWarning(logTag,"!@ onOAuthRxBusFailure ${throwable}")
        tokenResult = Result.Failure(throwable)
        dispose()
    }

    override fun onFailure(throwable: Throwable) {
        // Unlike the other failure callbacks, this one records Failure without calling dispose().
        tokenResult = Result.Failure(throwable)
    }

    private fun isInvalidGrantResponse(json: String?): Boolean {
        // For example, {"error":"invalid_grant"} gives true. A null or empty body makes Gson
        // return null, so the comparison gives false.
        return gson.fromJson(json, ErrorBody::class.java)?.error == invalidGrantError
    }

    private fun resultToObservable(): Observable<OAuthToken> {
        // Success emits the token and Cancelled re-emits its own throwable. Failure,
        // FailureResponse, CancelledAppInBackground and a null result all become NoDataError.
        return when (tokenResult) {
            is Result.Success<OAuthToken> -> {
                logger.logInfo(logTag,"!@ Success in getting Refresh Token")
                Observable.just((tokenResult as Result.Success<OAuthToken>).data)}

            is Result.Failure -> {
                logger.logWarning(logTag,"!@ Failure in getting Refresh Token ${(tokenResult as Result.Failure).throwable}")
                Observable.error(NoDataError())
            }
            is Result.FailureResponse -> {
                logger.logWarning(logTag,"!@ FailureResponse in getting Refresh Token")
                Observable.error(NoDataError())
            }
            is Result.Cancelled -> {
                logger.logWarning(logTag,"!@ Cancelled in getting Refresh Token ${(tokenResult as Result.Cancelled).throwable}")
                Observable.error((tokenResult as Result.Cancelled).throwable)
            }
            is Result.CancelledAppInBackground -> {
                logger.logWarning(logTag,"!@ CancelledAppInBackground in getting Refresh Token ${(tokenResult as Result.CancelledAppInBackground).throwable}")
                Observable.error(NoDataError())
            }
            else -> {
                logger.logWarning(logTag,"!@ Refresh token result didn't match anything")
                Observable.error(NoDataError())
            }
        }
    }

}

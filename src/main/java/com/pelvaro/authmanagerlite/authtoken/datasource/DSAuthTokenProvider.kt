/*
 * Runs a DSAuth token fetch against a store and records the outcome in tokenResponseResult.
 * validateResponse parses the auth choices from a failed response, fills the shared requestData,
 * posts to the authenticate location and then waits in awaitLatch before returning the recorded
 * result. handleResponse sorts each server response: an explicit-forms response keeps its postBack
 * and cookie and starts the interactive login, whose one-time data comes back through
 * onTokenResult and is posted again; a request-token response is parsed, saved and copied. Every
 * finishing branch sets tokenResponseResult before calling dispose, and onFailure sets it without
 * calling dispose.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import citrix.java.net.URL
import com.pelvaro.authmanagerlite.authtoken.DSAuthUtils
import com.pelvaro.authmanagerlite.authtoken.TokenNetworkDataSourceBase
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import com.pelvaro.authmanagerlite.authtoken.contracts.IDestroyTokensUtils
import com.pelvaro.authmanagerlite.authtoken.contracts.IWebLogout
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenVerifier
import com.pelvaro.authmanagerlite.common.AuthEvents
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseType
import com.pelvaro.authmanagerlite.customtab.CitrixAuthWebViewSchemeProvider
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthType
import com.pelvaro.authmanagerlite.data.model.PrimaryTokenContext
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.xml.ExplicitFormsAuthResponseParser
import com.pelvaro.authmanagerlite.data.xml.RequestTokenChoicesParser
import com.pelvaro.authmanagerlite.data.xml.RequestTokenResponseParser
import com.pelvaro.authmanagerlite.network.RetrofitServiceProvider
import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import com.pelvaro.authmanagerlite.sso.SaveTokenToTrustedAppsHelper

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.observers.DisposableCompletableObserver

import java.net.URI

import org.koin.core.inject
import org.koin.core.qualifier.named

import retrofit2.Response

class DSAuthTokenProvider : TokenNetworkDataSourceBase(), TokenVerifier {

    private val logTag = "PrimaryAthenaNetworkDataSource"

    /**
     * Resolved from Koin under the "primaryDBHelper" qualifier, so it must be registered with that
     * name.
     */
    private val dbOperationHelper: IDSAuthDbOperationHelper by inject(named("primaryDBHelper"))

    private val networkTokenProvider: RetrofitServiceProvider by inject()

    private val citrixAuthWebViewSchemeProvider: CitrixAuthWebViewSchemeProvider by inject()

    private val destroyTokensUtils: IDestroyTokensUtils by inject() // Responsible for destroying tokens

    private val saveTokenToTrustedAppsHelper: SaveTokenToTrustedAppsHelper by inject()

    private val dsAuthUtil: DSAuthUtils  by inject()

    private val logger :ILogger by inject()

    /**
     * Stays null until a callback or branch records an outcome; later branches overwrite earlier
     * ones.
     */
    private var tokenResponseResult: Result<RequestTokenResponse>? = null

    /**
     * Mutable state shared across one flow: validateResponse writes it, and handleResponse,
     * onTokenResult and getStoreUrl read it, so each new validateResponse call replaces what the
     * previous flow left.
     */
    val requestData = PrimaryTokenContext()

    private val cookieJarProviderWrapper: ICookieJarProviderWrapper by inject()

    private val webUrlLogoff : IWebLogout by inject()

    /**
     * Starts the flow from a response whose error body carries the auth choices; the work runs on
     * scheduler while the caller's thread blocks in awaitLatch.
     */
    override fun validateResponse(
            requestParamInternal: RequestParamInternal,
            response: Response<String>
    ): Observable<Result<RequestTokenResponse>> {

        Completable.create {

            requestData.userInfo = requestParamInternal.userInfo

            requestData.authChallenge = requestParamInternal.authChallenge

            // A missing error body throws NullPointerException inside the Completable, which
            // reaches onError and becomes Result.Failure.
            requestData.authChoiceResponse = response.errorBody()?.string()?.let { responseString ->
                RequestTokenChoicesParser(responseString).parse()
            } ?: throw NullPointerException()

            requestData.storeUrl = requestParamInternal.storeUrl

            requestData.oldAuthChallenge = requestParamInternal.oldAuthChallenge

            val body = dsAuthUtil.buildRequestTokenBody(requestParamInternal.authChallenge)

            //cookie for web view is refreshed in every requests
            cookieJarProviderWrapper.removeCookies(URI(requestData.authChoiceResponse!!.location))

            // The authenticate URL is the location taken from the parsed choices, so the same
            // location whose cookies were just cleared.
            val call = networkTokenProvider.getService()
                    .postAuthenticate(requestData.authChoiceResponse!!.location, body)

            executeCall(call, requestParamInternal.showAuthPrompt)

        }.subscribeOn(scheduler).subscribe(object : DisposableCompletableObserver() {

            // Empty because success is recorded later by handleResponse, not by this Completable
            // finishing.
            override fun onComplete() {}

            override fun onError(e: Throwable) {
                tokenResponseResult = Result.Failure(e)
                logger.logWarning(logTag, "!@ Exception while getting token ${e.message}")
                // The qualifier is needed because inside the observer a bare dispose() would call
                // the observer's own dispose instead of the provider's.
                this@DSAuthTokenProvider.dispose()
            }

        })
        awaitLatch()
        return Observable.just(tokenResponseResult)
    }


    /**
     * The variant with an access token is not supported by this provider.
     */
    override fun validateResponse(
            requestParamInternal: RequestParamInternal,
            response: Response<String>,
            accessToken: String
    ): Observable<Result<RequestTokenResponse>> {
        throw UnsupportedOperationException()
    }

    fun saveTokenResponse(
        requestParamInternal: RequestParamInternal,
        requestTokenResponse: RequestTokenResponse)
    {
        dbOperationHelper.saveToken(requestParamInternal, requestTokenResponse)
    }

    /**
     * Continues the login after the web view or custom tab returns data; it needs
     * authenticateResponse and cookie from the explicit-forms branch, or the !! throws.
     */
    override fun onTokenResult(data: String) {
        logger.logInfo(logTag, "!@ DSAuth login flow success, fetched ott from webview/chrome tabs...")
        val body = dsAuthUtil.buildWebViewBody(data)

        val url = dsAuthUtil.appendToBaseUrl(
            URI(requestData.authChoiceResponse?.location), requestData.authenticateResponse!!.postBack)

        val call = networkTokenProvider.getService()
            .postTokenRequestWithCookie(requestData.cookie!!, url, body)

        // showAuthPrompt is passed as true, so an authenticate response at this stage still goes
        // to the prompt branches rather than being cancelled.
        executeCall(call, true)
    }

    /**
     * A login error from the browser side is recorded as Cancelled rather than Failure.
     */
    override fun onTokenError(error: Throwable) {
        tokenResponseResult = Result.Cancelled(error)
        dispose()
    }

    override fun handleResponse(responseBody: Response<String>, showAuthPrompt: Boolean) {
        when {
            // Authenticate responses are checked before request-token responses; anything matching
            // neither is reported as UnexpectedResponseType.
            dsAuthUtil.isAuthenticateResponse(responseBody) -> {
                logger.logInfo(logTag, "!@ authenticate response. Processing explicit forms starts...")
                try {
                    when {
                        // With showAuthPrompt false, no login UI is started and the flow ends as
                        // Cancelled.
                        !showAuthPrompt -> {

                            tokenResponseResult = Result.Cancelled(AMLException(
                                "Consumer asked not to show auth prompt, cancelling request..."))

                        }
                        isNotAndroidQOrLaterInBackground() -> {

                            requestData.authenticateResponse =
                                ExplicitFormsAuthResponseParser(responseBody.body()!!).parse()

                            // The cookie may be absent; it is only logged here, but onTokenResult
                            // later requires it.
                            requestData.cookie = responseBody.headers()["set-cookie"]

                            logger.logInfo(logTag, "!@ is cookie null ${requestData.cookie == null}")

                            logger.logInfo(logTag, "!@ Triggering DSAuth login flow...")

                            requestToken(requestData.storeUrl!!)

                            // Returns without dispose because the flow is still waiting for
                            // onTokenResult, onTokenError or onWebViewError.
                            return
                        }
                        else -> {
                            tokenResponseResult = Result.CancelledAppInBackground(
                                AMLException("Application in background, retry when in foreground...")
                            )
                        }
                    }
                    dispose()
                } catch (exception: AMLException) {
                    logger.logWarning(logTag, "!@ Caught exception during authenticate response ${exception.message}")
                    tokenResponseResult = Result.Failure(exception)
                    dispose()
                }
            }
            dsAuthUtil.isRequestTokenResponse(responseBody) -> {
                logger.logInfo(logTag, "!@ request token response. processing token...")
                try {
                    val userInfo = requestData.userInfo!!
                    val authChallenge = requestData.authChallenge!!
                    val storeUrl = requestData.storeUrl!!
                    val requestTokenResponse =
                            RequestTokenResponseParser(
                                    responseBody.body()!!,
                                    authChallenge.tokenServiceUrl).parse()

                    // Success is set before saving, so an AMLException from saving or scheduling
                    // replaces it with Failure in the catch.
                    tokenResponseResult = Result.Success(requestTokenResponse)
                    // A fresh request object is built from the stored context, with the token
                    // service URL as the request URL, so the saved token is keyed the same way as
                    // the challenge.
                    val internalRequest = RequestParamInternal(
                        URL.createObject(authChallenge.tokenServiceUrl),
                        requestData.storeUrl!!,
                        authChallenge,
                        userInfo,
                        requestData.oldAuthChallenge
                          )

                    saveTokenResponse(internalRequest, requestTokenResponse)

                    saveTokenToTrustedAppsHelper.scheduleCopyDSAuth(
                        userInfo,
                        authChallenge,
                        storeUrl,
                        requestData.oldAuthChallenge,
                        requestTokenResponse
                    )

                    amlClientDependency.onEvent(EventConstant.ONLINE_AUTH_SUCCEEDED)

                    dispose()
                } catch (exception: AMLException) {
                    logger.logWarning(logTag, "!@ Caught exception during request token response ${exception.message}")
                    tokenResponseResult = Result.Failure(exception)
                    dispose()
                }
            }
            else -> {
                logger.logWarning(logTag, "!@ Unexpected response type...")
                tokenResponseResult = Result.Failure(UnexpectedResponseType("Unexpected response header type... " +
                        responseBody.headers()["content-type"]))
                dispose()
            }
        }
    }

    /**
     * Ends the web session first, then asks destroyTokensUtils for the token status; that status
     * is only logged, and the method returns true in every case.
     */
    override fun isTokenValid(requestTokenResponse: RequestTokenResponse, storeUrl: String): Boolean {

        performWebLogoff(requestTokenResponse.webLogoffUrl)

        val logOffStatus = destroyTokensUtils.checkTokenStatus(requestTokenResponse)

        logger.logInfo(logTag, "logout from server response $logOffStatus")

        return true
    }

    /**
     * Signature checks are not supported for this token type.
     */
    override fun isSignatureValid(token: String, storeUrl: String): Boolean {
        throw UnsupportedOperationException()
    }

    override fun onWebViewError(throwable: Throwable) {
        logger.logWarning(logTag, "!@ DSAuth login flow failed with error: $throwable")
        tokenResponseResult = Result.Failure(throwable)
        dispose()
    }

    override fun getResultClass() = AuthEvents.DsAuthTokenFetchSuccess::class.java

    /**
     * Records the failure but does not call dispose, unlike the other error paths.
     */
    override fun onFailure(throwable: Throwable){
        tokenResponseResult = Result.Failure(throwable)
    }

    override fun getErrorClass() = AuthEvents.DsAuthTokenFetchFailure::class.java

    /**
     * The start URL comes from authenticateResponse, which only the explicit-forms branch of
     * handleResponse sets, with the scheme parameter added by the scheme provider.
     */
    override fun getStoreUrl(): String {
        return citrixAuthWebViewSchemeProvider.appendSchemeParam(requestData.authenticateResponse!!.webViewStartUrl)
    }

    override fun getSessionToken(): AuthType {
        return AuthType.DSAUTH
    }

    /**
     * A null or empty logoff URL is skipped with a warning; any other value goes to
     * webUrlLogoff.handleErrorMessage.
     */
    private fun performWebLogoff(webLogoffUrl: String?){

        if( webLogoffUrl.isNullOrEmpty() ) {
            logger.logWarning(logTag, "!@ web log off not happening as weblogOff url is empty...")
            return
        }

        webUrlLogoff.handleErrorMessage(webLogoffUrl)
    }

}

/*
 * Exchanges an access token for a bearer token at the token service URL of the auth challenge,
 * then handles the reply. The three-argument validateResponse wraps requestBearerToken in
 * Observable.create. That method builds the request body, posts it synchronously and passes the
 * response to processResponse. On HTTP 200 with a valid parsed token, the token is saved to the
 * primary database and a copy to trusted apps is scheduled. ONLINE_AUTH_SUCCEEDED is then
 * reported, and the result is emitted and completed. Otherwise the stream errors with
 * UnexpectedResponseCode or TokenExpiredError. isSignatureValid only checks logout status and
 * returns true, and the other verifier methods throw.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.authtoken.DSAuthUtils
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import com.pelvaro.authmanagerlite.authtoken.contracts.IDestroyTokensUtils
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenVerifier
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.TokenExpiredError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.xml.RequestTokenResponseParser
import com.pelvaro.authmanagerlite.network.RetrofitServiceProvider
import com.pelvaro.authmanagerlite.sso.SaveTokenToTrustedAppsHelper
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Response

/**
 * Data source that retrieves the token from the network.
 */
internal class PrimaryOidcNetworkDataSource : AMLKoinComponent, TokenVerifier {
    private val tag = "PrimaryOidcNwDataSource"

    /**
     * Resolved eagerly through getKoin().get when the instance is constructed, unlike the lazy
     * inject fields below. The named binding must therefore already exist at construction time.
     */
    private val clientDependency: IAMLClientDependency =
        getKoin().get(named("amlClientDependencyWrapper"))
    private val logger: ILogger by inject()
    private val dbOperationHelper: IDSAuthDbOperationHelper by inject(
        named("primaryDBHelper")
    )
    private val dsAuthUtils: DSAuthUtils by inject()
    private val destroyTokensUtils: IDestroyTokensUtils by inject()
    private val networkTokenProvider: RetrofitServiceProvider by inject()
    private val saveTokenToTrustedAppsHelper: SaveTokenToTrustedAppsHelper by inject()


    override fun validateResponse(
        requestParamInternal: RequestParamInternal,
        response: Response<String>
    ): Observable<Result<RequestTokenResponse>> {
        throw UnsupportedOperationException()
    }

    override fun validateResponse(
        requestParamInternal: RequestParamInternal,
        response: Response<String>,
        accessToken: String
    ): Observable<Result<RequestTokenResponse>> {
        return Observable.create {
            // The emitter is passed down so processResponse can emit the success or error result
            // directly.
            requestBearerToken(requestParamInternal, accessToken, it)
        }
    }

    private fun requestBearerToken(
        requestParamInternal: RequestParamInternal,
        accessToken: String,
        it: ObservableEmitter<Result<RequestTokenResponse>>) {

        val authChallenge = requestParamInternal.authChallenge
        logger.logInfo(tag, "!@ onTokenFetchResponse, resolve for realm  ${authChallenge.realm} ")

        val body = dsAuthUtils.buildRequestTokenBody(authChallenge)

        logger.logInfo(tag, "!@ Sending post resolve bearer request with auth header length ${accessToken.length}")

        // execute() blocks the thread that subscribes to the Observable. An exception it throws
        // escapes the create block and reaches subscribers as onError.
        val resolveResponse = networkTokenProvider.getService().postAuthToken(
            bearerHeader = dsAuthUtils.bearerHeader(accessToken),
            url = authChallenge.tokenServiceUrl,
            body = body
        ).execute()
        processResponse(requestParamInternal, resolveResponse, it)
    }


    fun processResponse(
        requestParamInternal: RequestParamInternal,

        response: Response<String>,
        it: ObservableEmitter<Result<RequestTokenResponse>>
    ) {
        val responseCode = response.code()
        logger.logInfo(tag, "!@ processResponse response code $responseCode")
        var failureException: Throwable? = null


        // Only exactly 200 counts as success. For example, a 204 or a 401 yields
        // UnexpectedResponseCode carrying that code.
        if (responseCode != HTTP_RESPONSE_OK) {
            logger.logInfo(tag, "!@ unexpected response code $responseCode")
            failureException = UnexpectedResponseCode(response.code())
        } else {

            // The string template turns a null body into the text "null", which is then handed to
            // the parser.
            val rawResponseStr = "${response.body()}"
            val requestTokenResponse = RequestTokenResponseParser(
                rawResponseStr,
                requestParamInternal.authChallenge.tokenServiceUrl
            ).parse()

            if (requestTokenResponse.isTokenValid()) {
                // Steps run in this order: persist locally, schedule the copy to trusted apps,
                // report the event, and only then emit.
                saveToken(requestParamInternal, requestTokenResponse)

                saveTokenToTrustedAppsHelper.scheduleCopyDSAuth(
                    requestParamInternal.userInfo,
                    requestParamInternal.authChallenge,
                    requestParamInternal.storeUrl,
                    requestParamInternal.oldAuthChallenge, requestTokenResponse
                )

                clientDependency.onEvent(EventConstant.ONLINE_AUTH_SUCCEEDED)
                it.onNext(Result.Success(requestTokenResponse))
                it.onComplete()
                // Returning here skips the error emission at the end of the method.
                return
            }

            //even if logout request was fired and logged, throw token expired exception.
           destroyTokensUtils.checkRequestStatus(requestTokenResponse.token, requestParamInternal.storeUrl)
            failureException = TokenExpiredError()
        }

        // Both branches that reach this line have set failureException, so an error is always
        // signalled when no success was emitted.
        it.tryOnError(failureException)
    }

    fun saveToken(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {

        dbOperationHelper.saveToken(requestParamInternal, requestTokenResponse)
    }

    override fun isTokenValid(requestTokenResponse: RequestTokenResponse, storeUrl: String)
            : Boolean {
        throw UnsupportedOperationException()
    }

    override fun isSignatureValid(token: String, storeUrl: String): Boolean {
       val logoutStatus = destroyTokensUtils.checkRequestStatus(token, storeUrl)
        // Only a positive status is logged, and zero or negative values produce no output. The
        // result below does not depend on the status.
        if (logoutStatus > 0) {
            logger.logInfo(tag, "!@ logout from server ? $logoutStatus")
        }
        return true  //always consider signature as valid
    }

    companion object {
        const val HTTP_RESPONSE_OK = 200
    }
}

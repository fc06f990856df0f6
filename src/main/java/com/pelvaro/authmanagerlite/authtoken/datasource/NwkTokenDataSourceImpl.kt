/*
 * Obtains auth tokens over the network by working through chains of authentication challenges.
 * requestTokenRecord sends one HTTP request and turns a 401's WWW-Authenticate header into an
 * AuthChallenge. requestToken pushes the caller's request onto a per-instance stack, and
 * resolveAuthChallenge either reuses a stored challenge through handleChallenge or posts to the
 * token service. processResponse then branches on the status: 200 parses the token and pops the
 * next waiting request, 401 starts a nested challenge, and 300 falls back to the store and then
 * the primary OIDC fetcher. The stack and the CompositeDisposable are shared by these nested
 * calls, and retryCounter is shared by all instances.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import citrix.java.net.URL
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.authtoken.AuthTokenRequestFactory
import com.pelvaro.authmanagerlite.authtoken.contracts.OidcTokenFetcher
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenManager
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenStore
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.InvalidTokenType
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedChallengeReason
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponse
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseType
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.InternalResponse
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.RequestType
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import com.pelvaro.authmanagerlite.data.xml.AuthChallengeParser
import com.pelvaro.authmanagerlite.data.xml.RequestTokenResponseParser
import com.pelvaro.authmanagerlite.network.RetrofitServiceProvider
import io.reactivex.Emitter
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import okhttp3.ResponseBody
import org.koin.core.qualifier.named
import retrofit2.Response
import java.util.Stack
import java.util.concurrent.atomic.AtomicInteger

/**
 * Implements only the network side of TokenManager; the store-side operations throw
 * UnsupportedOperationException. Each dependency is injected lazily from the Koin root scope on
 * first use.
 */
internal class NwkTokenDataSourceImpl : AMLKoinComponent,
    TokenManager {

    private val logTag = "DSAuthNetworkDataSource"
    /**
     * Header whose value is parsed into an AuthChallenge whenever a response has status 401.
     */
    private val authenticateHeader = "WWW-Authenticate"

    private val dsAuthUtils: AuthTokenRequestFactory by getKoin().rootScope.inject()
    private val networkTokenProvider:  RetrofitServiceProvider by getKoin().rootScope.inject()
    /**
     * TokenStore bound under the "secondaryDbHelper" qualifier, keyed by token service URL; it
     * supplies cached challenges and tokens and receives saves, clears and reported errors.
     */
    private val dbOperationHelper: TokenStore by getKoin().rootScope.inject(named("secondaryDbHelper"))
    /**
     * Only used in the 300 path, after the store reports NoDataError.
     */
    private val dsAuthPrimaryTokenRepository: OidcTokenFetcher by getKoin().rootScope.inject()
    private val logger: Logger2 by getKoin().rootScope.inject()
    /**
     * Supplies the OIDC configuration for a store URL, handed to the primary fetcher.
     */
    private val amClientDependency: IAMLClientDependency by getKoin().rootScope.inject(named("amlClientDependencyWrapper"))

    // pending requests, the most recent challenge on top
    val authChallengeStack = Stack<RequestParamInternal>()
    /**
     * Collects store subscriptions so they can be cancelled together; it is disposed once a token
     * is delivered for the original request, or in failAndReset.
     */
    private val disposables = CompositeDisposable()



    /**
     * Not offered by this network source; callers get UnsupportedOperationException.
     */
    override fun loadTokenRecord(serviceUrl: String):Observable<AuthChallenge> {
        throw UnsupportedOperationException()
    }

    /**
     * Runs the request synchronously on subscription. A 401 is the expected outcome and yields
     * exactly one parsed challenge, then completion; any other status becomes UnexpectedResponse
     * with the raw response and both bodies. Example: a GET that returns 401 yields a challenge
     * parsed against the request URL's string form.
     */
    override fun requestTokenRecord(tokenRequest: TokenRequestParams):Observable<AuthChallenge> {
        return Observable.create { emitter ->
            try {
                val response = executeRequest(tokenRequest)
                if(response.responseCode == 401) {
                    logger.logInfo(logTag,"!@ Auth Challenge found from network")
                    // If the header is absent, the string template produces the text "null", and
                    // that text is handed to the parser.
                    emitter.onNext(AuthChallengeParser().parse("${response.headers[authenticateHeader]}",URL.toString(tokenRequest.url)))
                    emitter.onComplete()
                } else {
                    logger.logInfo(logTag,"!@ Error getting Auth Challenge from network, unexpected response")
                    // tryOnError does not throw if the subscriber has already disposed.
                    emitter.tryOnError(
                        UnexpectedResponse(
                            response.rawResponse,
                            response.responseBody,
                            response.errorBody
                        )
                    )
                }
            }catch (ex:Exception){
                logger.logInfo(logTag,"!@ Error getting Auth Challenge from network")
                // Any exception thrown by the request or by parsing reaches the subscriber here.
                emitter.tryOnError(ex)
            }
        }
    }

    /**
     * The caller's entry goes on the stack first, so tokens fetched for nested challenges pop back
     * down to it; it is the last entry removed before the token is saved.
     */
    override fun requestToken(requestParamsInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>> {
        return Observable.create {  emitter ->
            authChallengeStack.add(requestParamsInternal)
            resolveAuthChallenge(requestParamsInternal, emitter)
        }
    }

    override fun saveToken(requestParamsInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {
        throw  UnsupportedOperationException()
    }

    override fun reportError(urlChallengeParamInternal: UrlChallengeParamInternal) {
        throw  UnsupportedOperationException()
    }

    override fun clearTokenFor(storeUrl: String) {
        throw  UnsupportedOperationException()
    }

    override fun clearToken(requestParamsInternal: RequestParamInternal) {
        throw  UnsupportedOperationException()
    }


    companion object {
        private val lock = Any()
        /**
         * Counts 300 responses; a cancellation resets it or lowers it. It is shared by every
         * instance.
         */
        val retryCounter = AtomicInteger()
    }

    /**
     * A stored challenge for the token service URL means that service needs its own token first,
     * so handleChallenge resolves it. Any lookup error, including no record, falls back to posting
     * the unauthenticated token request and passing the response to processResponse.
     */
    private fun resolveAuthChallenge(requestParams: RequestParamInternal, emitter: Emitter<Result<RequestTokenResponse>>) {
        val authChallenge = requestParams.authChallenge

        disposables.add(dbOperationHelper.loadTokenRecord(authChallenge.tokenServiceUrl)
            .subscribe({ record ->

                // There is already an auth challenge, lets attempt to load from cache
                handleChallenge(requestParams, record, emitter)
            },{
                try {
                    val postRequest = dsAuthUtils.buildRequestTokenBody(authChallenge)
                    // The call is synchronous, so it blocks the thread that delivered the store
                    // error.
                    networkTokenProvider.getService().postAuthenticate(authChallenge.tokenServiceUrl, postRequest).execute().also { response ->
                        processResponse(requestParams,response, emitter)
                    }
                } catch(exception: Exception) {
                    logger.logWarning(logTag,"!@ exception  in execute $exception")
                    emitter.onError(exception)
                }
            })
        )
    }

    /**
     * Builds an entry for the challenge's service URL that keeps the caller's store URL, user info
     * and prompt flag. The challenge's reason code decides between a fresh resolution (1), a
     * stored token (0) and an error (any other code).
     */
    private fun handleChallenge(
        requestParams: RequestParamInternal,
        challenge: AuthChallenge,
        emitter: Emitter<Result<RequestTokenResponse>>) {

        val requestParamsInternal = RequestParamInternal(URL.createObject(challenge.serviceUrl),requestParams.storeUrl,challenge,requestParams.userInfo,showAuthPrompt = requestParams.showAuthPrompt)

        when(challenge.reasonCode) {
            1 -> {

                // resolve for this realm
                authChallengeStack.add(requestParamsInternal)

                // The stored token for this entry is cleared before resolving, so the order
                // matters: clear, then resolve.
                dbOperationHelper.clearToken(requestParamsInternal)
                resolveAuthChallenge(requestParamsInternal,emitter)
            }
            0 -> {

                // The new entry is not pushed in this branch, so a stored token answers whichever
                // request is already on top of the stack.
                disposables.add(dbOperationHelper.requestToken(requestParamsInternal).subscribe ({ result ->
                    when (result) {
                        is Result.Success -> {
                            logger.logInfo(logTag,"!@ fetched token from cache for realm ${challenge.realm} ")
                            // resolve for realm
                            resolveFromStack(emitter,result.data)
                        }
                        else -> {
                        }
                    }
                },{
                    // store error
                    if(it is NoDataError) {
                        // auth request with expired token
                        authChallengeStack.add(requestParamsInternal)
                        // The entry is pushed only now, so the token later fetched for this
                        // challenge pops it and is replayed against it.
                        resolveAuthChallenge(requestParamsInternal,emitter)
                    } else {
                        emitter.onError(it)
                    }
                }))
            }
            else -> {
                // Any reason code other than 0 or 1 ends the stream with an error.
                emitter.onError(UnexpectedChallengeReason("Unexpected challenge reason ${challenge.reason}"))
            }
        }
    }

    /**
     * Precondition: the stack is not empty; java.util.Stack.pop throws EmptyStackException
     * otherwise.
     */
    private fun resolveFromStack(emitter: Emitter<Result<RequestTokenResponse>>, token:RequestTokenResponse) {
        val requestParameter = authChallengeStack.pop()
        resolveInternal(requestParameter, emitter, token)
    }

    /**
     * Repeats the popped entry's token request with an authorization header built from the given
     * token. The response goes back through processResponse, which may pop further entries until
     * the stack is empty.
     */
    private fun resolveInternal(
        requestParams: RequestParamInternal,
        emitter: Emitter<Result<RequestTokenResponse>>,
        tokenResponse: RequestTokenResponse
    ) {
        try {
            val authChallenge = requestParams.authChallenge
            logger.logInfo(logTag,"!@ onTokenFetchResponse, resolve for realm  ${authChallenge.realm} ")
            val postRequest = dsAuthUtils.buildRequestTokenBody(authChallenge)
            // Only the token's length is logged, never the token itself.
            logger.logInfo(logTag,"!@ Sending DSAuth post resolve request with auth header length ${tokenResponse.token.length}")
            networkTokenProvider.getService().postTokenRequestWithAuth(
                dsAuthUtils.citrixAuthHeader(tokenResponse.token),
                authChallenge.tokenServiceUrl, postRequest).execute().also { response ->
                processResponse(requestParams,response, emitter)
            }
        }catch (ex:Exception) {
            emitter.onError(ex)
        }
    }

    /**
     * The local functions below share the entry, the response and the emitter; the status-code
     * switch at the end picks which of them runs.
     */
    fun processResponse(
        requestParamsInternal: RequestParamInternal,
        response: Response<String>,
        emitter: Emitter<Result<RequestTokenResponse>>
    ) {

        // Clears the stack and disposes the subscriptions before signalling, so no entry survives
        // a failure into the next requestToken on this instance.
        fun failAndReset(error: Throwable) {
            authChallengeStack.clear()
            disposables.dispose()
            emitter.onError(error)
        }


        // Asks the store for a token for the current entry and, on success, replays the top of the
        // stack. On NoDataError it pops the top entry, takes that entry's challenge together with
        // the current URLs, and blocks until the primary fetcher's last result.
        fun onHttp300Response() {
            logger.logInfo(logTag,"!@ onHttp300Response...")

            disposables.add(dbOperationHelper.requestToken(requestParamsInternal).subscribe( { result ->
                when (result) {
                    is Result.Success -> {
                        resolveFromStack(emitter, result.data)
                    }
                    else -> {

                    }
                }
            }, {
                if(it is NoDataError) {
                    // check in primary
                    try {
                        // The pop here removes one entry and resolveFromStack removes another.
                        // Example: with stack [P0, P1], P1's challenge goes to the fetcher and the
                        // token it returns is replayed against P0.
                        dsAuthPrimaryTokenRepository.fetchOidcToken(RequestParamInternal(requestParamsInternal.serviceUrl, requestParamsInternal.storeUrl, authChallengeStack.pop().authChallenge, requestParamsInternal.userInfo, requestParamsInternal.oldAuthChallenge, showAuthPrompt = requestParamsInternal.showAuthPrompt), response,amClientDependency.getOIDCConfiguration(requestParamsInternal.storeUrl)).blockingLast().also { result ->
                            when (result) {
                                is Result.Success -> {
                                    logger.logInfo(logTag,"!@ Token Success from primary token service....")

                                    resolveFromStack(emitter, result.data)
                                }
                                is Result.Cancelled -> {
                                    // Example: the counter is 0, a 300 raises it to 1, and a
                                    // cancel without a prompt brings it back to 0. With a prompt
                                    // shown, it is always set to 0.
                                    if(requestParamsInternal.showAuthPrompt) retryCounter.set(0)
                                    else{
                                        if(retryCounter.get() > 0)
                                            retryCounter.decrementAndGet()
                                    }
                                    // Cancelled and failed results are delivered as values
                                    // followed by completion, not as errors.
                                    emitter.onNext(result)
                                    emitter.onComplete()
                                }
                                else -> {
                                    logger.logInfo(logTag,"!@ Token Failure from primary token service $result")
                                    emitter.onNext(result)
                                    emitter.onComplete()
                                }
                            }
                        }

                    }catch (ex:Exception) {
                        emitter.onError(ex)
                    }
                }else{
                    emitter.onError(it)
                }
            }))
        }

        fun onHttp401Response() {
            // The new challenge is parsed against the current service URL and reported to the
            // store before it is handled as a nested challenge.
            val authChallenge = AuthChallengeParser().parse("${response.headers()[authenticateHeader]}", URL.toString(requestParamsInternal.serviceUrl))
            dbOperationHelper.reportError(UrlChallengeParamInternal(authChallenge.serviceUrl,authChallenge))
            logger.logInfo(logTag,"!@ onHttp401Response token challenge reason ? ${authChallenge.reason}")

            handleChallenge(requestParamsInternal,authChallenge,emitter)
        }


        // Example: P0 is posted and gets a 401 with reason 0, and the store has no token, so P1 is
        // pushed and posted, making the stack [P0, P1]. A 200 then pops P1 and reposts it with
        // that token, and the next 200 pops P0. The 200 for P0 finds the stack empty, so that
        // token is saved and emitted.
        fun handleTokenResponse() {



            if(dsAuthUtils.isRequestTokenResponse(response)){
                // The body goes through a string template, so a null body is parsed as the text
                // "null".
                val requestTokenResponse = RequestTokenResponseParser("${response.body()}", requestParamsInternal.authChallenge.serviceUrl).parse()
                if(requestTokenResponse.isTokenValid()){

                    // resolve pending request.
                    if(authChallengeStack.isEmpty()) {

                        // token fetched for original request, save to db and return response
                        dbOperationHelper.saveToken(requestParamsInternal,requestTokenResponse)
                        emitter.onNext( Result.Success(requestTokenResponse))
                        emitter.onComplete()
                        // Disposal happens only after completion, so it cannot cut off this
                        // emission.
                        disposables.dispose()
                    }else {
                        resolveFromStack(emitter, requestTokenResponse)
                    }
                } else {
                    dbOperationHelper.clearToken(requestParamsInternal) // clear token on error
                    failAndReset(InvalidTokenType("Fetched invalid token..."))
                }
            } else {
                // The error message includes the response's content-type header.
                failAndReset(UnexpectedResponseType("Response is not requesttokenresponse, type is : ${response.headers().get("content-type")}"))
            }

        }

        // start
        logger.logDebug(logTag,"!@ processResponses : ${response.code()}")
        when(response.code()) {
            200 ->  handleTokenResponse()
            300 ->  {
                // The counter is incremented first, and the check runs under the class-wide lock.
                // A value of zero or less at that point yields a Cancelled result instead of the
                // store fallback.
                retryCounter.incrementAndGet()
                synchronized(lock) {
                    if (retryCounter.get() > 0) {
                        onHttp300Response()
                    } else{
                        emitter.onNext(Result.Cancelled(LoginCancelledByUser("Login cancelled by user...")))
                        emitter.onComplete()
                    }
                }
            }
            // Any status other than 200, 300 or 401 clears the stack and fails with the status
            // code.
            401 -> onHttp401Response()
            else -> failAndReset(UnexpectedResponseCode(response.code()))
        }
    }

    /**
     * Maps the request type to a service call. Null headers become an empty map, and for POST, PUT
     * and PATCH the body is passed only when it is non-null.
     */
    private fun executeRequest(params: TokenRequestParams): InternalResponse {
        val retrofitCall =  when(params.requestType){
            // HEAD returns straight from inside the when with a null body, so only the other
            // branches reach the conversion below.
            RequestType.HEAD -> networkTokenProvider.getService().headRequest(URL.toString(params.url), params.headersMap ?: HashMap()).execute().let { return InternalResponse(it.code(),it.headers(),it.raw(),null,it.errorBody()) }
            RequestType.GET -> networkTokenProvider.getService().getRequest(URL.toString(params.url),params.headersMap ?:HashMap())
            RequestType.POST -> if (params.requestBody == null) networkTokenProvider.getService().postRequest(URL.toString(params.url),params.headersMap ?:HashMap())
                else networkTokenProvider.getService().postRequest(URL.toString(params.url),params.headersMap ?:HashMap(), body = params.requestBody)
            RequestType.PUT -> if (params.requestBody == null) networkTokenProvider.getService().putRequest(URL.toString(params.url),params.headersMap ?:HashMap())
                else networkTokenProvider.getService().putRequest(URL.toString(params.url),params.headersMap ?:HashMap(), body = params.requestBody)
            RequestType.DELETE -> networkTokenProvider.getService().deleteRequest(URL.toString(params.url),params.headersMap ?:HashMap())
            RequestType.OPTIONS -> networkTokenProvider.getService().optionsRequest(URL.toString(params.url),params.headersMap ?:HashMap())
            RequestType.PATCH -> if (params.requestBody == null) networkTokenProvider.getService().patchRequest(URL.toString(params.url),params.headersMap ?:HashMap())
                else networkTokenProvider.getService().patchRequest(URL.toString(params.url),params.headersMap ?:HashMap(), body = params.requestBody)
        }
        return retrofitCall.execute().toInternalResponse()
    }

    /**
     * In Retrofit, body() is null for non-2xx responses and errorBody() holds the content instead.
     */
    private fun Response<ResponseBody>.toInternalResponse(): InternalResponse {
        return InternalResponse(code(),headers(),raw(),body(),errorBody())
    }


}

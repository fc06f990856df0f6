/*
 * Produces a token Result for a request by first settling which auth challenge applies and then
 * choosing a token source from it. The challenge comes from the request's header string if it
 * parses and is valid, else from the secondary DB TokenManager, else from the secondary network
 * TokenManager, whose answer is reported back to the DB. The challenge's reasonCode then decides
 * whether the stored token is used or cleared and whether the network is asked. Both public entry
 * points fetch the two managers from Koin per call and turn UnexpectedResponse errors into a
 * FailureResponse result.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.DSAuthUtils
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenManager
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenRequester
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedChallengeReason
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import com.pelvaro.authmanagerlite.data.xml.AuthChallengeParser

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.functions.Function

import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class DSAuthTokenRepository(
) : AMLKoinComponent, TokenRequester {

    private val logTag: String = "DSAuthTokenRepository"

    /**
     * Resolved lazily from Koin by the "schedulerIO" qualifier; used by subscribeOn in both public
     * methods and in the fallback chain of resolveAuthChallenge.
     */
    private val scheduler: Scheduler by inject(
        named(
            "schedulerIO"
        )
    )

    private val logger: ILogger by inject()
    private val dsAuthUtils: DSAuthUtils by inject()

    /**
     * Tries three challenge sources in order, each only after the previous one errors: the request
     * header, then the DB record, then the network record. The error values are ignored, so any
     * failure, not just missing data, moves on to the next source; an error from the network step
     * reaches the subscriber.
     */
    fun resolveAuthChallenge(
        dbDataSourceSecondary: TokenManager,
        networkDataSourceSecondary: TokenManager,
        tokenRequest: TokenRequestParams
    ): Observable<AuthChallenge> {
        return resolveChallengeFromResponse(tokenRequest)
            .onErrorResumeNext(Function { t ->
                dbDataSourceSecondary.requestTokenRecord(tokenRequest)
                    .onErrorResumeNext(Function { errorFromDb ->
                        networkDataSourceSecondary.requestTokenRecord(tokenRequest).doOnNext {
                            // Each challenge the network returns is handed to the DB manager,
                            // paired with the request URL as a string, before it is emitted
                            // downstream.
                            dbDataSourceSecondary.reportError(
                                UrlChallengeParamInternal(
                                    tokenRequest.url.toString(),
                                    it
                                )
                            )
                        }
                    })
                    .subscribeOn(scheduler)
            })
    }

    /**
     * The same manager pair is passed to challenge resolution and to the token request, so one
     * call reads, clears and reports on a single DB manager. useNetworkFallback keeps its default
     * of true, and switchMap drops an earlier token request if a later challenge arrives.
     */
    override fun getToken(tokenRequest: TokenRequestParams): Observable<Result<RequestTokenResponse>> {
        val networkDataSourceSecondary: TokenManager = get(named("secondaryTokenNwkDataSourceName"))
        val dbDataSourceSecondary: TokenManager = get(named("secondaryDbDataSourceName"))

        return resolveAuthChallenge(
            dbDataSourceSecondary,
            networkDataSourceSecondary,
            tokenRequest
        )
            .switchMap {
                // When serviceRootHint is an http URL, a copy is built with every other field kept
                // and the hint replaced by dsAuthUtils.toHttpsUrl; otherwise the challenge is used
                // as is.
                val sanitizedAuthChallenge = if (dsAuthUtils.isHttpUrl(it.serviceRootHint)) {
                    logger.logWarning(
                        logTag,
                        "!@ sanitizing service hint url ${it.serviceRootHint}"
                    )
                    AuthChallenge(
                        realm = it.realm,
                        reqTokenTemplate = it.reqTokenTemplate,
                        reason = it.reason,
                        locations = it.locations,
                        serviceRootHint = dsAuthUtils.toHttpsUrl(it.serviceRootHint)
                    )
                } else {
                    it
                }
                requestTokenForAuthChallenge(
                    RequestParamInternal(
                        serviceUrl = tokenRequest.url,
                        storeUrl = tokenRequest.storeUrl,
                        authChallenge = sanitizedAuthChallenge,
                        userInfo = tokenRequest.userId,
                        showAuthPrompt = tokenRequest.showAuthPrompt
                    ),
                    dbDataSourceSecondary,
                    networkDataSourceSecondary
                )
            }
            .onErrorResumeNext(UnexpectedResponseFallbackMapper)
            .subscribeOn(scheduler)
    }

    /**
     * Same flow as getToken, but http service hints are not rewritten, the caller chooses
     * useNetworkFallback, and UnexpectedResponseMapper handles errors.
     */
    override fun getTokenForRequest(
        tokenRequest: TokenRequestParams,
        useNetworkFallback: Boolean
    ): Observable<Result<RequestTokenResponse>> {
        val networkDataSourceSecondary: TokenManager = get(named("secondaryTokenNwkDataSourceName"))
        val dbDataSourceSecondary: TokenManager = get(named("secondaryDbDataSourceName"))

        logger.logInfo(
            logTag,
            "!@ requested token for store url ${tokenRequest.storeUrl} for resource  ${tokenRequest.url}"
        )
        return resolveAuthChallenge(
            dbDataSourceSecondary,
            networkDataSourceSecondary,
            tokenRequest
        )
            .switchMap {
                requestTokenForAuthChallenge(
                    RequestParamInternal(
                        serviceUrl = tokenRequest.url,
                        storeUrl = tokenRequest.storeUrl,
                        authChallenge = it,
                        userInfo = tokenRequest.userId,
                        showAuthPrompt = tokenRequest.showAuthPrompt
                    ),
                    dbDataSourceSecondary,
                    networkDataSourceSecondary,
                    useNetworkFallback
                )
            }
            .onErrorResumeNext(UnexpectedResponseMapper)
            .subscribeOn(scheduler)
    }

    /**
     * With useNetworkFallback false the network manager is never asked: code 0 can only return the
     * DB token, and codes 1 to 3 end in an AMLException after clearing.
     */
    fun requestTokenForAuthChallenge(
        requestParamInternal: RequestParamInternal,
        dbDataSourceSecondary: TokenManager,
        networkDataSourceSecondary: TokenManager,
        useNetworkFallback: Boolean = true
    ): Observable<Result<RequestTokenResponse>> {
        val authChallenge = requestParamInternal.authChallenge
        logger.logInfo(
            logTag,
            "  requestTokenForAuthChallenge for realm ${authChallenge.realm} , ${authChallenge.reason} "
        )

        // challenge type: 0 = use the stored token, 1 = discard the token, 2 and 3 = discard the store's token family
        return when (authChallenge.reasonCode) {
            // A DB error goes to NoDataFallback, which asks the network manager only for a
            // NoDataError while fallback is allowed.
            0 -> dbDataSourceSecondary.requestToken(
                requestParamInternal
            ).onErrorResumeNext(
                NoDataFallback(
                    useNetworkFallback,
                    networkDataSourceSecondary,
                    requestParamInternal
                )
            )
            1 -> {
                logger.logWarning(
                    logTag,
                    "!@ discarding token..."
                )
                // Invoked while this method builds its result, before the returned Observable is
                // subscribed and whether or not the network is asked afterwards.
                dbDataSourceSecondary.clearToken(requestParamInternal)
                if (useNetworkFallback) {
                    networkDataSourceSecondary.requestToken(requestParamInternal)
                } else {
                    Observable.error(AMLException("Discarding token from db"))
                }
            }
            2, 3 -> {
                logger.logWarning(
                    logTag,
                    "!@ discarding token family..."
                )
                dbDataSourceSecondary.clearTokenFor(requestParamInternal.storeUrl)
                if (useNetworkFallback) {
                    networkDataSourceSecondary.requestToken(requestParamInternal)
                } else {
                    Observable.error(AMLException("Discarding token family from db"))
                }
            }
            else -> {
                // The message carries the textual reason, not the reasonCode that selected this
                // branch.
                Observable.error(UnexpectedChallengeReason("Unexpected challenge reason ${authChallenge.reason}"))
            }
        }
    }

    /**
     * Emits one parsed challenge and completes, or errors with NoDataError when the header string
     * is null or the parsed challenge fails isValid(). Parsing runs on subscription, not when this
     * method is called.
     */
    fun resolveChallengeFromResponse(tokenRequest: TokenRequestParams): Observable<AuthChallenge> {
        return Observable.create { emitter ->
            try {
                val authChallenge =
                    tokenRequest.authChallengeHeaderString?.let {
                        AuthChallengeParser().parse(
                            it,
                            tokenRequest.url.toString()
                        )
                    }
                if (authChallenge == null || !authChallenge.isValid()) {
                    logger.logInfo(logTag, "!@ Could not find valid auth challenge from request params")
                    // tryOnError signals nothing if the subscriber has already disposed.
                    emitter.tryOnError(NoDataError())
                } else {
                    logger.logInfo(logTag, "!@ Auth Challenge found from request params")
                    emitter.onNext(authChallenge)
                    emitter.onComplete()
                }
            } catch (e: AMLException) {
                logger.logWarning(logTag,"!@ Error parsing auth challenge $e")
                // A parser AMLException is forwarded unchanged, so it also sends
                // resolveAuthChallenge on to the DB manager.
                emitter.tryOnError(e)
            }
        }
    }
}

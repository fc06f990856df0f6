/*
 * Finds a primary token by trying sources in a fixed fallback order: the primary database, then
 * IPC validation, then either an OIDC access-token flow (when a configuration is given) or the
 * Athena network source. Each step is chained with onErrorResumeNext, so a failure at one level
 * moves on to the next instead of reaching the subscriber. In the OIDC branch, an empty access
 * token or an error from the OIDC network source also ends at Athena, and a LoginCancelledByUser
 * becomes Result.Cancelled. Saving goes to a separate TokenStore, not to the database source used
 * for reading.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.contracts.OidcTokenFetcher
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenManager
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenStore
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenVerifier
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.data.model.OIDCEndpointParams
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.authcode.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.oauth.refresh.OIDCDiscoveryRepository
import com.pelvaro.authmanagerlite.oauth.refresh.RefreshTokenRepository
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Response

internal class PrimaryTokenRepository : AMLKoinComponent, OidcTokenFetcher {

    private val tag = "PrimaryTokenRepository"

    private val logger: Logger2 by inject()

    private val oAuthTokenRepository: RefreshTokenRepository by inject()
    private val tokenDbDataSource: TokenManager by inject(named("primaryDbDataSourceName"))
    private val oidcNetworkDataSource: TokenVerifier by inject(named("primaryTokenOidcNwkDataSourceName"))
    private val ipcDataSource: TokenVerifier by inject(named("primaryTokenIPCDataSourceName"))
    private val oidcDiscoveryEndpointRepository: OIDCDiscoveryRepository by inject()
    private val dbOperationHelper: TokenStore by inject(named("primaryDBHelper"))

    private fun getTokenFromAthena(
        requestParamInternal: RequestParamInternal,
        response: Response<String>
    ): Observable<Result<RequestTokenResponse>> {
        // This is resolved from Koin on every call rather than held as an injected field like the
        // other sources. It is the last step of each fallback branch, and the methods here add no
        // further fallback after it.
        val athenaDataSource: TokenVerifier = getKoin()
            .get(named("primaryTokenAthenaNwkDataSourceName"))

        return athenaDataSource.validateResponse(requestParamInternal, response)
    }

    /**
     * Returns the access token, or an empty string to signal that the Athena fallback should be
     * used. The discovery call blocks the calling thread through blockingLast. If discovery emits
     * nothing, fails, or returns no token endpoint (the !! throws), the catch block yields the
     * empty string. Only LoginCancelledByUser is passed on as an error, so the caller can report
     * the cancellation.
     */
    fun fetchAccessToken(requestParamInternal: RequestParamInternal, oidcConfiguration: OIDCConfiguration): Observable<String> {
        val oidcEndpointParams = OIDCEndpointParams(oidcConfiguration.oauthDiscoveryEndpointUrl)
        return try {
            val authChallenge = requestParamInternal.authChallenge
            val oidcDiscoveryEndpoint = oidcDiscoveryEndpointRepository.fetchOidcEndpoints(oidcEndpointParams).blockingLast()
            logger.logInfo(tag, "!@ oidcDiscoveryEndpoint url ${oidcConfiguration.oauthDiscoveryEndpointUrl}, clientId: ${oidcConfiguration.athenaClientID}, promptLogin: ${oidcConfiguration.promptLogin}")
            oAuthTokenRepository.getAccessToken(
                TokenEndpointRefreshQueryParams(
                    ctxAuthDomain = authChallenge.authDomain,
                    tokenEndpointUrl = oidcDiscoveryEndpoint.tokenEndpoint!!,
                    userId = requestParamInternal.userInfo,
                    storeUrl = requestParamInternal.storeUrl,
                    oidcConfiguration = oidcConfiguration,
                    showAuthPrompt = requestParamInternal.showAuthPrompt
                )
            ).onErrorResumeNext(Function {
                when (it) {
                    is LoginCancelledByUser -> {
                        Observable.error(it)
                    }
                    else -> {
                        logger.logWarning(tag, "!@ error getting access data $it")
                        Observable.just("")
                    }
                }
            })
        } catch (e: Exception) {
            logger.logWarning(tag, "!@ error? $e")
            Observable.just("")
        }
    }

    /**
     * This is the entry point of the chain, and every lookup starts with the database.
     */
    override fun fetchOidcToken(requestParamInternal: RequestParamInternal, response: Response<String>, configuration: OIDCConfiguration?): Observable<Result<RequestTokenResponse>> =
        getTokenFromDb(requestParamInternal, response, configuration)

    fun getTokenFromAccessToken(requestParamInternal: RequestParamInternal, response: Response<String>, accessToken: String): Observable<Result<RequestTokenResponse>> {
        // Any error from OIDC validation, of any type, falls back to Athena with the same original
        // response.
        return oidcNetworkDataSource.validateResponse(requestParamInternal, response, accessToken).onErrorResumeNext(
            Function {
                logger.logWarning(tag, "!@ got error from oidcNwDataSource, proceed with athena... $it")
                getTokenFromAthena(requestParamInternal, response)
            }
        )
    }

    /**
     * Writes go through the primaryDBHelper store, not the tokenDbDataSource that reads are served
     * from.
     */
    override fun saveOidcToken(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {
        dbOperationHelper.saveToken(requestParamInternal, requestTokenResponse)
    }

    fun getTokenWithOidc(
        requestParamInternal: RequestParamInternal,
        response: Response<String>,
        oidcConfiguration: OIDCConfiguration
    ): Observable<Result<RequestTokenResponse>> =
        fetchAccessToken(requestParamInternal, oidcConfiguration).flatMap { token ->
            if (token.isEmpty()) {
                // Short pause before falling back to the Athena data source
                logger.logInfo(tag, "!@ access data empty, fallback to dsauth...")
                // This blocks the thread running this flatMap for 400 ms.
                Thread.sleep(400)
                getTokenFromAthena(requestParamInternal, response)
            } else {
                getTokenFromAccessToken(requestParamInternal, response, token)
            }
        }.onErrorResumeNext(CancellationErrorMapper)

    fun getTokenFromDb(requestParamInternal: RequestParamInternal, response: Response<String>, oidcConfiguration: OIDCConfiguration?): Observable<Result<RequestTokenResponse>> {
        // Any database error moves on to IPC with the same arguments. A successful emission ends
        // the chain here, whatever Result it carries.
        return tokenDbDataSource.requestToken(requestParamInternal).onErrorResumeNext(Function {
            getTokenFromIpc(requestParamInternal, response, oidcConfiguration)
        })
    }

    fun getTokenFromIpc(
        requestParamInternal: RequestParamInternal,
        response: Response<String>,
        oidcConfiguration: OIDCConfiguration?
    ): Observable<Result<RequestTokenResponse>> {
        return ipcDataSource.validateResponse(requestParamInternal, response).onErrorResumeNext(Function {
            logger.logWarning(tag, "!@ error from ipc data source $it")
            // The configuration decides the branch. With one, OIDC is tried before Athena. Without
            // one, Athena is called directly, and a cancellation from it is not mapped to
            // Cancelled.
            if (oidcConfiguration != null) {
                logger.logInfo(tag, "!@ oidc config not null, renew from oidc..")
                getTokenWithOidc(requestParamInternal, response, oidcConfiguration)
            } else {
                logger.logInfo(tag, "!@ oidc config null, renew from athena...")
                getTokenFromAthena(requestParamInternal, response)
            }
        })
    }

    // Turns a cancelled login into a Cancelled result, all other errors are passed on
    private object CancellationErrorMapper : Function<Throwable, ObservableSource<out Result<RequestTokenResponse>>> {
        override fun apply(error: Throwable): ObservableSource<out Result<RequestTokenResponse>> {
            return when (error) {
                is LoginCancelledByUser -> {
                    // Emitting a value instead of an error ends the stream normally, so
                    // subscribers see a cancellation as a result rather than a failure.
                    Observable.just(Result.Cancelled(error))
                }
                else -> {
                    Observable.error(error)
                }
            }
        }
    }
}

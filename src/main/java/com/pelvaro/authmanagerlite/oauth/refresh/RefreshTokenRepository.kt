/*
 * Resolves an access token string for a refresh query. It reads the stored token from the db
 * source, or from the IPC source when the db has none, and checks whether that token is valid. A
 * valid token is emitted directly, and an invalid one goes through
 * networkDataSource.queryStoreUrl. A NoDataError from the IPC or refresh step falls through to a
 * network token query. The query params object is mutated along the way, so the tokens read early
 * are carried into the later network calls.
 */
package com.pelvaro.authmanagerlite.oauth.refresh

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.authcode.OidcDbDataParams
import com.pelvaro.authmanagerlite.authcode.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.token.source.TokenDataSource
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * Provides access tokens from the db, IPC or network data sources,
 * refreshing them when they are no longer valid.
 */
internal class RefreshTokenRepository: AMLKoinComponent {
    private val tag = "RefreshTokenRepository"
    private val logger : Logger2 by inject()

    private val networkDataSource : TokenDataSource by inject(named("oAuthTokenNetworkDataSourceName"))
    private val dbDataSource : TokenDataSource by inject(named("oAuthTokenDbDataSourceName"))
    private val ipcDataSource : TokenDataSource by inject(named("oAuthTokenIPCDataSourceName"))
    private val amClientDependency : IAMLClientDependency by inject (named("amlClientDependencyWrapper"))

    fun getAccessToken (tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams) : Observable<String> {
        logger.logInfo(tag, "!@ getAccessToken...")
        // Each call gets its own flag. map writes it before switchMap reads it for the same
        // emitted token.
        var IsValid = false
        val access_token_observable : Observable<String> =
            dbDataSource.queryToken (tokenEndpointRefreshQueryParams)
                .onErrorResumeNext(io.reactivex.functions.Function {
                    // Only a missing db row falls back to IPC. Other db errors pass straight
                    // through and also bypass the later NoDataError fallback.
                    if (it is NoDataError) {
                        ipcDataSource.queryToken (tokenEndpointRefreshQueryParams)
                    }
                    else {
                        logger.logInfo(tag, "!@ Error from db while getting access token")
                        Observable.error(it)
                    }
                })
                    .map(TokenResultUpdater(tokenEndpointRefreshQueryParams) {IsValid = it})
                    .switchMap {
                        if (!IsValid)
                        {
                            logger.logInfo(tag, "!@ oauth token not valid, refreshing")
                            // Runs after TokenResultUpdater has copied the stored refresh token
                            // into the params, so the refresh step sees that value.
                            networkDataSource.queryStoreUrl(tokenEndpointRefreshQueryParams)
                        }
                        else {
                            // This is the accessToken that map just copied from the stored token.
                            val s = tokenEndpointRefreshQueryParams.accessToken
                            logger.logInfo(tag, "!@ oauth token valid, using it ${s.length}")
                            Observable.just(s)
                        }
                    }
                    .onErrorResumeNext(io.reactivex.functions.Function {
                        // An example: the db and IPC both raise NoDataError, which skips map and
                        // switchMap and lands here. The network token query then runs, and
                        // AccessTokenExtractor emits its accessToken. A NoDataError from the
                        // refresh step takes the same path.
                        if (it is NoDataError) {
                            networkDataSource.queryToken(tokenEndpointRefreshQueryParams)
                                .switchMap(AccessTokenExtractor)
                        }
                        else {
                            logger.logInfo(tag, "!@ Error from ipc/refreshing while getting access token")
                            Observable.error(it)
                        }
                    })
        return access_token_observable
    }

    private class TokenResultUpdater(
        private val tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams,
        private val SetValid: ((Boolean) -> Unit)
        ): io.reactivex.functions.Function<OAuthToken, Unit> {
        override fun apply(t: OAuthToken) {
            // A null refresh token is stored in the params as an empty string.
            tokenEndpointRefreshQueryParams.refreshToken = t.refreshToken ?: ""
            tokenEndpointRefreshQueryParams.accessToken = t.accessToken
            SetValid(t.isValid())
        }
    }

    private object AccessTokenExtractor: io.reactivex.functions.Function<OAuthToken, Observable<String>> {
        override fun apply(t: OAuthToken): Observable<String> {
            return Observable.just(t.accessToken)
        }
    }

    fun hasStoredToken(storeUrl : String) : Boolean {
        // The db source is checked only when an OIDC configuration exists for the store URL.
        return  amClientDependency.getOIDCConfiguration(storeUrl) != null && dbDataSource.hasTokens(storeUrl)
    }

    fun saveOidcParams(oidcDbParam: OidcDbDataParams) {
        dbDataSource.saveToken(oidcDbParam)
    }
}

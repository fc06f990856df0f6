/*
 * Fetches an OAuth token from other trusted apps on the device over IPC and keeps a local copy of
 * it. queryToken returns a cold Observable. On subscribe, it asks each trusted package in turn
 * through SSOUtils on the "v1/oidc" path and stops at the first token it gets back. It then stores
 * that token through saveToken and the db helper, emits it and completes. Koin resolves each
 * dependency lazily on first use, and the other TokenDataSource operations throw
 * UnsupportedOperationException.
 */
package com.pelvaro.authmanagerlite.oauth.refresh

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OIDCRequestParamInternal
import com.pelvaro.authmanagerlite.authcode.OidcDbDataParams
import com.pelvaro.authmanagerlite.authcode.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.oidc.contracts.IOIDCDbOperationHelper
import com.pelvaro.authmanagerlite.token.source.TokenDataSource
import com.pelvaro.authmanagerlite.sso.SSOUtils
import com.pelvaro.authmanagerlite.sso.TrustedAppsProvider
import io.reactivex.Observable
import org.koin.core.inject

class OidcPrimaryIpcDataSource : AMLKoinComponent, TokenDataSource {

    private val tag = "OIDCPrimaryIPCDataSource"

    private val trustedAppsProvider: TrustedAppsProvider by inject()
    private val logger: ILogger by inject()
    private val ssoUtils: SSOUtils by inject()
    private val context: Context by inject()
    private val dbOperationHelper: IOIDCDbOperationHelper by inject()

    override fun queryToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> {
        logger.logInfo(tag,"!@ triggering ipc data source...")
        // Nothing runs until subscription, and each subscriber repeats the IPC round and the db
        // save.
        return Observable.create {

            var tokenReceived: OAuthToken? = null
            // Loop through all trusted apps until one of them returns a token
            for (app in trustedAppsProvider.getTrustedPackages(context)) {
                logger.logInfo(tag,"!@ fetching from app $app")

                // The request is the same for every package because all fields come from the query
                // params, and only packageName changes between iterations.
                val ssoToken = ssoUtils.getOidcToken(
                    oidcRequestParamInternal = OIDCRequestParamInternal(
                        userInfo = tokenEndpointRefreshQueryParams.userId,
                        authDomain = tokenEndpointRefreshQueryParams.ctxAuthDomain,
                        storeUrl = tokenEndpointRefreshQueryParams.storeUrl,
                        scope = tokenEndpointRefreshQueryParams.oidcConfiguration.scope,
                        clientId = tokenEndpointRefreshQueryParams.oidcConfiguration.athenaClientID
                    ), packageName = app, path = "v1/oidc"
                )

                // The first non-null token wins and later packages are never asked, so the order
                // returned by getTrustedPackages sets the priority.
                if (ssoToken != null) {
                    tokenReceived = ssoToken
                    break
                }
            }
            if (tokenReceived != null) {
                val tokenParams = OidcDbDataParams(
                    userId = tokenEndpointRefreshQueryParams.userId,
                    storeUrl = tokenEndpointRefreshQueryParams.storeUrl,
                    authDomain = tokenEndpointRefreshQueryParams.ctxAuthDomain,
                    scope = tokenEndpointRefreshQueryParams.oidcConfiguration.scope,
                    clientId = tokenEndpointRefreshQueryParams.oidcConfiguration.athenaClientID,
                    oAuthToken = tokenReceived!!)
                // Save this locally
                saveToken(oidcDbParam = tokenParams)
                // The token is emitted only after saveToken returns, so it is already in the db
                // when downstream receives it.
                it.onNext(tokenReceived!!)
                it.onComplete()
            } else {
                // This branch is reached when every package returns null or the trusted list is
                // empty. tryOnError drops the error instead of routing it to the global handler if
                // the observer is already disposed.
                it.tryOnError(NoDataError())
            }
        }
    }

    override fun saveToken(oidcDbParam: OidcDbDataParams) {
        // We receive the token from the IPC flow and save this token to our db
        dbOperationHelper.receiveToken(oidcDbParam)
    }

    override fun queryStoreUrl(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<String> {
        // This source only supplies tokens, so store-URL lookup, deletion and presence checks fail
        // at call time.
        throw UnsupportedOperationException()
    }

    override fun deleteTokens(storeUrl: String) {
        throw UnsupportedOperationException()
    }

    override fun hasTokens(storeUrl: String): Boolean {
        throw UnsupportedOperationException()
    }
}

/*
 * Revokes an auth token on the server with a blocking Retrofit call and returns the HTTP status
 * code. checkTokenStatus posts to the service hint URL carried in the token response, using a body
 * and header that the request factory builds from the token. checkRequestStatus instead looks up
 * the store's OIDC configuration, blocks on discovery to find the revocation endpoint and posts
 * there. Dependencies come lazily from Koin, and both methods block the calling thread.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.authtoken.AuthTokenRequestFactory
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenStatusChecker
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.data.model.OIDCEndpointParams
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.network.RetrofitServiceProvider
import com.pelvaro.authmanagerlite.oauth.refresh.OIDCDiscoveryRepository
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class TokenDestroyer : AMLKoinComponent, TokenStatusChecker {
    private val logTag = "DestroyToken"

    private val dsAuthUtils: AuthTokenRequestFactory by inject()
    private val networkTokenProvider: RetrofitServiceProvider by inject()
    private val logger: Logger2 by inject()



    /**
     * Destroy current token from server
     */
    override fun checkTokenStatus(requestTokenResponse: RequestTokenResponse): Int {

        val currentToken = requestTokenResponse.token
        // Only the token length is logged, so the token itself stays out of the log.
        logger.logInfo(logTag, "!@ Sending request to destroy token with length ${currentToken.length}")

        // Sending request for DS destroy api
        val serviceUrl = requestTokenResponse.serviceHintUrl!!
        val params = dsAuthUtils.buildDestroyTokenBody(currentToken)
        // execute() runs synchronously, and Retrofit returns non-2xx replies as a normal response,
        // so any status is passed back while a network failure throws to the caller; the !! above
        // throws when there is no service hint URL.
        val destroyTokenResponse = networkTokenProvider.getService().destroyToken(serviceUrl, params, dsAuthUtils.citrixAuthHeader(currentToken)).execute()

        logger.logInfo(logTag, "Destroy Token from server response ${destroyTokenResponse.code()}")
        return destroyTokenResponse.code()
    }

    override fun checkRequestStatus(token: String, storeUrl: String): Int {
        logger.logInfo(logTag, "!@ Sending request to destroy token with length ${token.length}")
        // Resolved on each call by its named qualifier instead of being injected once.
        val clientDependancy : IAMLClientDependency = get(named("amlClientDependencyWrapper"))
        val oidcConfiguration = clientDependancy.getOIDCConfiguration (storeUrl)

        return if ( oidcConfiguration != null ) {
            // Sending request to fetch the revocation endpoint
            val repository: OIDCDiscoveryRepository = get()
            val params = OIDCEndpointParams(oidcConfiguration.oauthDiscoveryEndpointUrl)
            // blockingLast waits for the discovery stream to finish and keeps its last endpoint
            // set; an error in the stream is rethrown here.
            val oidcEndpointInfo = repository.fetchOidcEndpoints(params).blockingLast()

            // Build request body for revoking tokens
            val headers = dsAuthUtils.buildTokenParams(token, oidcConfiguration.athenaClientID)

            val revokeResponse = networkTokenProvider.getService().
            revokeToken(oidcEndpointInfo.revocationEndpoint, headers).execute()
            logger.logInfo(logTag, "Destroy Token from server response ${revokeResponse.code()}")
            revokeResponse.code()

        } else {
            // -1 is not an HTTP status, so callers can tell a missing configuration from a server
            // reply.
            logger.logInfo(logTag, "OIDC Configuration not found while trying to destroy token for store $storeUrl")
            -1
        }
    }
}

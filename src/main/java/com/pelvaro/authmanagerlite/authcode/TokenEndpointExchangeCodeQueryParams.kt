/*
 * Holds everything for one code exchange and splits it two ways: toQueryMap gives the fields sent
 * to the token endpoint, and toDbDataParams pairs the identifying fields with the returned token.
 */
package com.pelvaro.authmanagerlite.authcode

import com.pelvaro.authmanagerlite.data.model.OAuthToken

/***
 * Query parameters for exchanging an authorization code at the token endpoint.
 *
 */
data class TokenEndpointExchangeCodeQueryParams(
    private val code: String,
    private val grantType: String = "authorization_code",
    private val clientID: String,
    private val ctxAuthDomain: String,
    private val codeVerifier: String,
    val tokenEndpointUrl: String,
    private val redirectUri: String,
    private val storeUrl: String,
    private val userId: String,
    private val scope: String
) {
    companion object

    fun toDbDataParams(oAuthToken: OAuthToken): OIDCDbDataParams {
        return OIDCDbDataParams(userId, storeUrl, ctxAuthDomain, clientID, scope, oAuthToken)
    }

    /**
     * storeUrl, userId, scope and tokenEndpointUrl stay out of this map; the first three reach
     * only toDbDataParams.
     */
    fun toQueryMap(): MutableMap<String, String> {
        return hashMapOf(
            "code" to code,
            "grant_type" to grantType,
            "client_id" to clientID,
            "ctx_auth_domain" to ctxAuthDomain,
            "code_verifier" to codeVerifier,
            "redirect_uri" to redirectUri
        )
    }

}

/*
 * Holds the inputs of a token-refresh request and converts them into two forms: a string map of
 * request fields, or an OidcDbDataParams row that pairs those inputs with a received token.
 */
package com.pelvaro.authmanagerlite.authcode

import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration

data class TokenEndpointRefreshQueryParams (
        var grantType : String = "refresh_token",
        var refreshToken : String = "",
        var accessToken : String = "",
        val ctxAuthDomain : String,
        val tokenEndpointUrl  : String,
        val userId  : String = "",
        val storeUrl : String,
        val oidcConfiguration : OIDCConfiguration,
        var showAuthPrompt : Boolean = true
) {
    companion object
    /**
     * Copies user, store and domain from this request, and client id and scope from the
     * configuration, so a saved row carries the same keys that TokenDbDataSource later queries by.
     */
    fun toDbParam(oAuthToken : OAuthToken): OidcDbDataParams {
        return OidcDbDataParams(userId,storeUrl,ctxAuthDomain,oidcConfiguration.athenaClientID,oidcConfiguration.scope, oAuthToken)
    }

    /**
     * Every key is always present; fields left at their defaults give empty strings, so userId ""
     * yields user_id "". The grant_type key is "refresh_token" unless grantType is reassigned.
     */
    fun toMap(): Map<String, String> {
        val data = HashMap<String, String>()
        data["grant_type"] = this.grantType
        data["client_id"] = this.oidcConfiguration.athenaClientID
        data["refresh_token"] = this.refreshToken
        data["ctx_auth_domain"] = this.ctxAuthDomain
        data["ctx_access_token"] = this.accessToken
        data["redirect_uri"] = this.oidcConfiguration.oauthRedirectUri
        data["scope"] = oidcConfiguration.scope
        data["user_id"] = this.userId
        data["store_url"] = this.storeUrl

        return data
    }
}

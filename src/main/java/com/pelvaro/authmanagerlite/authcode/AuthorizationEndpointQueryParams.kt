/*
 * Builds the query string for an OIDC authorization request: toQueryString asks buildParamMap for
 * the parameters, which calls buildScope and buildAcrValues, then URL-encodes each value and joins
 * the pairs. The constructor fields stay fixed per request, while prompt, the scope additions and
 * acr values are chosen on each call.
 */
package com.pelvaro.authmanagerlite.authcode

import java.net.URLEncoder

/**
 * Query parameters for the authorization endpoint, with default values for responseType and codeChallengeMethod.
 */
data class AuthorizationEndpointQueryParams(
    private val responseType: String = "code",
    private val scope: String,
    private val codeChallengeMethod: String = "S256",
    private val clientID: String,
    private val redirectUri: String,
    private val authDomain: String,
    private val codeVerifier: String,
    private val state: String
) {
    companion object

    /**
     * Builds acr_values from the auth domain, or from the given acr values if present.
     */
    fun buildAcrValues(authDomain: String, acrValues: String?): String {
        // With no acr values the tenant comes from authDomain, so "acme" gives "tenant:acme
        // product:fd nr:1"; given values get " nr:1" appended.
        return if (acrValues == null)
            "tenant:$authDomain product:fd nr:1"
        else
            "$acrValues nr:1"
    }

    /**
     * add openid and allow_compressed_groups if needed
     */
    fun buildScope(compressedGroupsSupported: Boolean): String {

        var adjustedScope = scope
        // Both additions are substring checks, so scope "email" becomes "email openid
        // allow_compressed_groups"; with the flag off the scope is returned unchanged.
        if (compressedGroupsSupported) {
            if (!adjustedScope.contains("openid"))
                adjustedScope += " openid"
            if (!scope.contains("allow_compressed_groups"))
                adjustedScope += " allow_compressed_groups"
        }

        return adjustedScope
    }
    fun toQueryString(promptLogin: Boolean, compressedGroupsSupported: Boolean, acrValues: String?): String {
        val paramMap = buildParamMap(promptLogin, compressedGroupsSupported, acrValues)

        val queryString = StringBuilder()
        queryString.append("?")

        for ((key, value) in paramMap) {
            // URLEncoder turns spaces into "+" and a literal plus into "%2B", so the replace only
            // rewrites spaces, e.g. "email openid" becomes "email%20openid".
            queryString
                .append(key)
                .append("=")
                .append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"))
                .append("&")
        }

        // Drops the trailing "&"; the map always holds at least eight entries, so there is always
        // one to remove.
        queryString.setLength(queryString.length - 1)

        return queryString.toString()
    }

    internal fun buildParamMap(promptLogin: Boolean, compressedGroupsSupported: Boolean, acrValues: String?): MutableMap<String, String> {
        // A HashMap, so parameter order in the URL follows hash iteration rather than this
        // listing.
        var paramMap = hashMapOf<String, String>(
            "response_type" to responseType,
            "client_id" to clientID,
            "redirect_uri" to redirectUri,
            "scope" to buildScope(compressedGroupsSupported),
            "acr_values" to buildAcrValues(authDomain, acrValues),
            "code_challenge" to codeVerifier,
            "code_challenge_method" to codeChallengeMethod,
            "state" to state
        )
        if (promptLogin)
            paramMap["prompt"] = "login"
        return paramMap
    }

}

/*
 * Gson model of an OIDC discovery document: endpoint URLs plus the supported scopes, response
 * types, grant types and code challenge methods, each left null when its field is missing from the
 * JSON.
 */
package com.pelvaro.authmanagerlite.data.model

import com.google.gson.annotations.SerializedName

data class OIDCDiscoveryEndPoint(
    @SerializedName("authorization_endpoint")
    var authorizationEndpoint : String? = null,
    @SerializedName("token_endpoint")
    var tokenEndpoint : String? = null,
    @SerializedName("revocation_endpoint")
    var revocationEndpoint : String? = null,
    @SerializedName("scopes_supported")
    var scopesSupportedList : List<String>? = null,
    @SerializedName("response_types_supported")
    var responseTypesSupportedList : List<String>? = null,
    @SerializedName("grant_types_supported")
    var grantTypesSupported : List<String>? = null,
    @SerializedName("code_challenge_methods_supported")
    var codeChallengeSupportedMethodsList : List<String>? = null
)

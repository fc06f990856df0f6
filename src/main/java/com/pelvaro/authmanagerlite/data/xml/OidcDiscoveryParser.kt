/*
 * Parses an OIDC discovery document and accepts it only if it offers what this flow needs. That
 * means authorization and token endpoints, the S256 code challenge method, the offline_access
 * scope, and both the refresh_token and authorization_code grants. parse throws on a null or empty
 * body before Gson runs. validate throws OIDCDiscoveryEndpointParseException at the first unmet
 * requirement.
 */
package com.pelvaro.authmanagerlite.data.xml

import com.pelvaro.authmanagerlite.common.exceptions.OIDCDiscoveryEndpointParseException
import com.pelvaro.authmanagerlite.data.model.OIDCDiscoveryEndPoint

class OidcDiscoveryParser(private val input: String?) : GsonParser<OIDCDiscoveryEndPoint>() {
    private val codeChallengeMethod = "S256"
    private val offlineAccessScope = "offline_access"
    private val refreshTokenGrant = "refresh_token"
    private val authorizationCodeGrant = "authorization_code"

    private fun parseDiscoveryEndPoint(): OIDCDiscoveryEndPoint {
        if (input.isNullOrEmpty()){
            throw OIDCDiscoveryEndpointParseException("OIDC discovery body is empty or null")
        }
        return gson.fromJson(input, OIDCDiscoveryEndPoint::class.java)
    }

    private fun validateDiscoveryEndPoint(oidcDiscoveryEndPoint: OIDCDiscoveryEndPoint) {
        if(oidcDiscoveryEndPoint.authorizationEndpoint.isNullOrEmpty()){
            throw OIDCDiscoveryEndpointParseException("Authorization end point is empty or null")
        }
        if(oidcDiscoveryEndPoint.tokenEndpoint.isNullOrEmpty()){
            throw OIDCDiscoveryEndpointParseException("token end point is empty or null")
        }
        // orEmpty turns a missing list into an empty one, so an absent list counts as unsupported.
        // contains is exact and case-sensitive, so "s256" fails.
        if(!oidcDiscoveryEndPoint.codeChallengeSupportedMethodsList.orEmpty().contains(codeChallengeMethod)){
            throw OIDCDiscoveryEndpointParseException("Code challenge method not supported")
        }
        if(!oidcDiscoveryEndPoint.scopesSupportedList.orEmpty().contains(offlineAccessScope)){
            throw OIDCDiscoveryEndpointParseException("Unsupported scope")
        }
        // Both grant checks raise the same message, so the exception does not say which of the two
        // grants is missing.
        if(!oidcDiscoveryEndPoint.grantTypesSupported.orEmpty().contains(refreshTokenGrant)){
            throw OIDCDiscoveryEndpointParseException("Unsupported grant type")
        }
        if(!oidcDiscoveryEndPoint.grantTypesSupported.orEmpty().contains(authorizationCodeGrant)){
            throw OIDCDiscoveryEndpointParseException("Unsupported grant type")
        }
    }

    override fun validate(oidcDiscoveryEndPoint: OIDCDiscoveryEndPoint) {
        validateDiscoveryEndPoint(oidcDiscoveryEndPoint)
    }

    override fun parse(): OIDCDiscoveryEndPoint {
        return parseDiscoveryEndPoint()
    }
}

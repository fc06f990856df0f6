/*
 * AMLException for a rejected OIDC discovery document; the constants describe a missing body,
 * authorization or token endpoint, or an unsupported scope, grant type or code challenge method.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class OIDCDiscoveryEndpointParseException(description: String) : AMLException(description) {
    companion object {
        const val AUTHORIZATION_END_POINT_EMPTY = "Authorization end point is empty or null"
        const val TOKEN_END_POINT_EMPTY = "token end point is empty or null"
        const val OIDC_DISCOVERY_EMPTY_BODY = "OIDC discovery body is empty or null"
        const val UNSUPPORTED_SCOPE = "Unsupported scope"
        const val UNSUPPORTED_GRANT_TYPE = "Unsupported grant type"
        const val UNSUPPORTED_CODE_CHALLENGE = "Code challenge method not supported"
    }


}

/*
 * Holds one authorization attempt: on construction it draws a fresh PKCE verifier and state from
 * the Koin-injected PKCECodeVerifierUtil and derives the challenge, and buildAuthorizationUrl
 * appends the resulting query to the discovery document's authorization endpoint. Client ID,
 * redirect URI and scope are read from the configuration on each access.
 */
package com.pelvaro.authmanagerlite.authcode

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.data.model.OIDCDiscoveryEndPoint

internal class OidcAuthorizationSession(
    val authDomain: String,
    val storeUrl: String,
    val userId: String,
    private val oidcConfiguration: OIDCConfiguration,
    val oidcDiscoveryEndpoint: OIDCDiscoveryEndPoint) : AMLKoinComponent {

    val athenaClientId: String
        get() {
            return oidcConfiguration.athenaClientID
        }

    val oauthRedirectUri: String
        get() {
            return oidcConfiguration.oauthRedirectUri
        }

    val scope: String
        get() {
            return oidcConfiguration.scope
        }

    /**
     * Resolved lazily; the codeVerifier initializer below is its first use, so injection happens
     * during construction.
     */
    private val pkceUtil: PKCECodeVerifierUtil by getKoin().rootScope.inject()

    val codeVerifier: String = pkceUtil.generateCodeVerifier()
    private val codeChallenge: String = pkceUtil.deriveCodeChallenge(codeVerifier)

    val state: String = pkceUtil.generateCodeVerifier()

    fun buildAuthorizationUrl(): String {
        // The private challenge, not the verifier, is passed as codeVerifier, so only the SHA-256
        // challenge appears in the URL while the verifier stays on this object.
        val params = AuthorizationEndpointQueryParams(
            scope = this.scope,
            clientID = this.athenaClientId,
            redirectUri = this.oauthRedirectUri,
            authDomain = this.authDomain,
            codeVerifier = this.codeChallenge,
            state = this.state
        )

        return oidcDiscoveryEndpoint.authorizationEndpoint + params.toQueryString(
            promptLogin = oidcConfiguration.promptLogin,
            compressedGroupsSupported = oidcConfiguration.compressedGroupsSupported,
            acrValues = oidcConfiguration.acrValues
        )
    }

}

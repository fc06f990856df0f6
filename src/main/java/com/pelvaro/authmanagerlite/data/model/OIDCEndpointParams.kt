/*
 * Carries a single OIDC endpoint URL as an immutable value.
 */
package com.pelvaro.authmanagerlite.data.model

data class OIDCEndpointParams(
    val oidcEndpointUrl : String)
{
}

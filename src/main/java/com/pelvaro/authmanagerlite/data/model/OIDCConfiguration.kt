/*
 * Holds client, redirect and discovery settings for an OIDC login, defaulting scope to
 * offline_access and optional flags off.
 */
package com.pelvaro.authmanagerlite.data.model

data class OIDCConfiguration(
    val athenaClientID: String,
    val oauthRedirectUri: String,
    val oauthDiscoveryEndpointUrl: String,
    val scope : String = "offline_access",
    val promptLogin: Boolean = false,
    val compressedGroupsSupported: Boolean = false,
    val acrValues : String? = null)

package com.pelvaro.authmanagerlite.data.model

/**
 * The exported single-sign-on state of a store (JSON): the user, the primary token with its
 * challenge, and the OIDC client and token. Field order is that of the ssoTokens query.
 */
data class SSOTokens(
    val authDomain: String,
    val userId: String,
    val storeUrl: String,
    val displayName: String,
    val realm: String,
    val serviceUrl: String,
    val challenge: String,
    val primaryToken: String,
    val clientId: String,
    val scope: String,
    val oauthToken: String
)

/*
 * Carries user, store, domain, client and scope alongside an OAuthToken, built by toDbDataParams.
 */
package com.pelvaro.authmanagerlite.authcode

import com.pelvaro.authmanagerlite.data.model.OAuthToken

data class OIDCDbDataParams(
    val userId: String,
    val storeUrl: String,
    val authDomain: String,
    val clientId: String,
    val scope: String,
    val oAuthToken: OAuthToken
)

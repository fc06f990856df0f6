/*
 * Immutable inputs for an OIDC request; only userInfo may be null.
 */
package com.pelvaro.authmanagerlite.data.model

data class OIDCRequestParamInternal(
    val userInfo : String?,
    val authDomain : String,
    val storeUrl : String,
    val scope: String,
    val clientId: String,
)

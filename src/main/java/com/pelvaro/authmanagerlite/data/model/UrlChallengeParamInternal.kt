/*
 * Pairs a service URL string with its authentication challenge.
 */
package com.pelvaro.authmanagerlite.data.model

data class UrlChallengeParamInternal(
    val serviceUrl: String,
    val authChallenge: AuthChallenge
)

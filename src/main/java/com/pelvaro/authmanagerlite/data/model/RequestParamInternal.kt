/*
 * Inputs for one token request, where tokenType defaults to SECONDARY and is the only field that
 * can be reassigned after construction.
 */
package com.pelvaro.authmanagerlite.data.model

import java.net.URL

data class RequestParamInternal(
    val serviceUrl: URL,
    val storeUrl: String,
    val authChallenge: AuthChallenge,
    val userInfo: String = "",
    val oldAuthChallenge: AuthChallenge? = null,
    var tokenType: TokenType = TokenType.SECONDARY,
    val showAuthPrompt: Boolean = true
)

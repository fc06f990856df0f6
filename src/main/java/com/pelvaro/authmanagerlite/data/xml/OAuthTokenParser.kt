/*
 * Reads an OAuth token JSON with Gson, stamps an absolute expiry time, and rejects tokens that
 * lack an access token, refresh token, non-zero expiresIn or token type.
 */
package com.pelvaro.authmanagerlite.data.xml

import com.pelvaro.authmanagerlite.common.exceptions.OAuthTokenParseException
import com.pelvaro.authmanagerlite.data.model.OAuthToken

class OAuthTokenParser(private val input: String) : GsonParser<OAuthToken>() {

    private fun parseOAuthToken(): OAuthToken {
        val token = gson.fromJson(input, OAuthToken::class.java)
        // The expiry is measured from parse time, not issue time. For example, an expiresIn of
        // 3600 yields the current epoch millis plus 3,600,000.
        token.tokenExpiryMillis = System.currentTimeMillis() + (token.expiresIn * 1000)
        return token
    }

    private fun validateToken(oAuthToken: OAuthToken) {
        if (oAuthToken.accessToken.isEmpty())
            throw OAuthTokenParseException("Access token is empty or null")
        if (oAuthToken.refreshToken.isNullOrEmpty())
            throw OAuthTokenParseException("Refresh token is empty or null")
        // Only zero is rejected, so a negative expiresIn passes this check.
        if (oAuthToken.expiresIn == 0L)
            throw OAuthTokenParseException("Expiry time is empty or null")
        if (oAuthToken.tokenType.isNullOrEmpty())
            throw OAuthTokenParseException("Token type is empty or null")
    }

    override fun validate(oAuthToken: OAuthToken) {
        validateToken(oAuthToken)
    }

    override fun parse(): OAuthToken {
        return parseOAuthToken()
    }
}

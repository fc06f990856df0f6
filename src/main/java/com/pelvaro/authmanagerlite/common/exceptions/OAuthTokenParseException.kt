/*
 * AMLException for OAuth token parsing; each constant describes one empty or null field: access
 * token, refresh token, expiry time or token type.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class OAuthTokenParseException(description: String) : AMLException(description) {
    companion object {
        const val ACCESS_TOKEN_EMPTY = "Access token is empty or null"
        const val REFRESH_TOKEN_EMPTY = "Refresh token is empty or null"
        const val EXPIRE_TIME_EMPTY = "Expiry time is empty or null"
        const val TOKEN_TYPE_EMPTY = "Token type is empty or null"
    }
}

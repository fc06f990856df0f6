/*
 * AMLException for a request-token response missing a required piece; the constants describe an
 * empty token, for-service URL, issue date, lifetime or expiry.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class RequestTokenResponseException(description: String): AMLException(description) {

    companion object {
        const val TOKEN_EMPTY = "Empty Token received"
        const val TOKEN_FOR_SERVICE_EMPTY = "For service url empty"
        const val TOKEN_ISSUE_DATE_EMPTY = "Token issued date empty"
        const val TOKEN_LIFETIME_EMPTY = "Token lifetime empty"
        const val TOKEN_EXPIRY_EMPTY = "Token expiry empty"
    }

}

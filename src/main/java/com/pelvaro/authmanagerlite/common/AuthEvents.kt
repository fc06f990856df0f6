package com.pelvaro.authmanagerlite.common

import com.pelvaro.authmanagerlite.common.contracts.AuthEvent

class AuthEvents {
    /**
     * Each event's payload returns its single field: a token, a code, or the failure's
     * Throwable.
     */
    data class DsAuthTokenFetchSuccess(val rawTokenString: String) : AuthEvent<String> {
        override fun payload(): String = rawTokenString
    }

    data class DsAuthTokenFetchFailure(val error: Throwable) : AuthEvent<Throwable> {
        override fun payload(): Throwable = error
    }

    data class OidcCodeFetchSuccess(val code: String) : AuthEvent<String> {
        override fun payload(): String = code
    }

    data class OidcCodeFetchFailure(val error: Throwable) : AuthEvent<Throwable> {
        override fun payload(): Throwable = error
    }
}

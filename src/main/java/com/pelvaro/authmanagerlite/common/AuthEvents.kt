package com.pelvaro.authmanagerlite.common

import com.pelvaro.authmanagerlite.common.contracts.AuthEvent

class AuthEvents {
    /**
     * Each event's getPayload returns its single field: a token, a code, or the failure's
     * Throwable.
     */
    data class EventDSAuthTokenFetchSuccess(val rawTokenString: String) : AuthEvent {
        override fun getPayload(): Any = rawTokenString
    }

    data class EventDSAuthTokenFetchFailure(val error: Throwable) : AuthEvent {
        override fun getPayload(): Any = error
    }

    data class EventOIDCCodeFetchSuccess(val code: String) : AuthEvent {
        override fun getPayload(): Any = code
    }

    data class EventOIDCCodeFetchFailure(val error: Throwable) : AuthEvent {
        override fun getPayload(): Any = error
    }
}

/*
 * Turns an authorization redirect URI into an OIDCAuthorizeQueryParams by reading its code, state,
 * scope and error query parameters.
 */
package com.pelvaro.authmanagerlite.data.xml

import android.net.Uri
import com.pelvaro.authmanagerlite.data.model.OIDCAuthorizeQueryParams

class AuthCallbackParser {
    private val codeParam = "code"
    private val stateParam = "state"
    private val scopeParam = "scope"
    private val errorParam = "error"

    /**
     * Each field takes the value that getQueryParameter returns for its key, so a parameter absent
     * from the URI leaves that field null.
     */
    fun parseCallback(uriData: String): OIDCAuthorizeQueryParams {
            val callbackUri = Uri.parse(uriData)
            return OIDCAuthorizeQueryParams(
                code = callbackUri.getQueryParameter(codeParam),
                state = callbackUri.getQueryParameter(stateParam),
                scope = callbackUri.getQueryParameter(scopeParam),
                error = callbackUri.getQueryParameter(errorParam)
            )
    }
}

/*
 * Holds a webview challenge's start, postback and cancel URLs with its credential type, and
 * validates them against an expected type, throwing ExplicitFormsAuthResponseException on the
 * first problem found.
 */
package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.common.exceptions.ExplicitFormsAuthResponseException

//response captures the webview response during challenge/response approach
data class AuthenticateResponse(
    var postBack: String = "",
    var cancelPostback: String = "",
    var credentialType: String = "",
    var webViewStartUrl: String = ""
) {

    fun validateWebView(type: String) {
        // Checks run top to bottom and stop at the first failure, so only one message is reported;
        // the type check ignores case, and an empty string means every check passed.
        val errorString = when {
            !credentialType.equals(type, true) -> {
                "Credential type webview not found. Others not supported."
            }
            webViewStartUrl.isBlank() -> {
                "Webview starturl is empty."
            }
            postBack.isBlank() -> {
                "Webview postback url is empty."
            }
            cancelPostback.isBlank() -> {
                "Webview cancel postback url is empty."
            }
            else -> {
                ""
            }
        }
        if(errorString.isNotEmpty()) {
            throw ExplicitFormsAuthResponseException(errorString)
        }
    }
}

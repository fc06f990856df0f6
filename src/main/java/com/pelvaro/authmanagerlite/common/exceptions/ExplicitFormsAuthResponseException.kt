/*
 * AMLException for a rejected explicit-forms auth response; the constants describe an unsupported
 * credential type and each empty webview URL: start, postback and cancel postback.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class ExplicitFormsAuthResponseException(description: String) : AMLException(description) {
    companion object {
        const val CREDENTIAL_TYPE_INVALID = "Credential type webview not found. Others not supported."
        const val WEBVIEW_START_URL_EMPTY = "Webview starturl is empty."
        const val WEBVIEW_POSTBACK_URL_EMPTY = "Webview postback url is empty."
        const val WEBVIEW_CANCEL_POSTBACK_URL_EMPTY = "Webview cancel postback url is empty."
    }
}

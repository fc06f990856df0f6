/*
 * Holds an HTTP call's status code, body, message, headers and error type.
 */
package com.pelvaro.workspace.helper.common

data class ApiResponse(
    val responseCode: Int,
    val body: String?,
    val message: String?,
    val responseHeaders: Map<String, List<String>>?,
    val errorType: ErrorType
) {
    /**
     * Labels output Response, listing all five fields including body.
     */
    override fun toString(): String {
        return "Response(responseCode=$responseCode, body=$body, message=$message, " +
            "responseHeaders=$responseHeaders, errorType=$errorType)"
    }
}

/*
 * Throwable carrying an optional failed response and error code, messaged from that response.
 */
package com.pelvaro.workspace.helper.common

class ApiException(
    cause: Throwable? = null,
    val response: ApiResponse? = null,
    val errorCode: DiscoveryErrorCode = DiscoveryErrorCode.UNKNOWN_ERROR
) :
    Throwable(response?.message, cause) {
}

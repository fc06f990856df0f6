/*
 * Bundles an OkHttp response's code, headers and raw object with two nullable bodies, visible only
 * inside its module.
 */
package com.pelvaro.authmanagerlite.data.model

import okhttp3.Headers
import okhttp3.Response
import okhttp3.ResponseBody

internal data class InternalResponse(
    val responseCode: Int,
    val headers: Headers,
    val rawResponse: Response,
    val responseBody: ResponseBody?,
    val errorBody: ResponseBody?
)

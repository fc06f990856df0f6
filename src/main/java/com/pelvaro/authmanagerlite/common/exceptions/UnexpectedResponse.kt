package com.pelvaro.authmanagerlite.common.exceptions

import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Throwable with an empty message, holding the OkHttp Response plus two nullable bodies for
 * callers.
 */
class UnexpectedResponse(val response: Response, val responseBody: ResponseBody?, val errorBody: ResponseBody?) : Throwable("")

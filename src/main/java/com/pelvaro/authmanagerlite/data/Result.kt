package com.pelvaro.authmanagerlite.data

import okhttp3.Response
import okhttp3.ResponseBody

/**
 * A generic class that holds the outcome of a request.
 */
sealed class Result<out T> {

    /**
     * With out T, a Result of a subtype can be used where a Result of its supertype is expected.
     */
    data class Success<out T>(val data: T) : Result<T>()
    data class Failure<out T>(val throwable: Throwable) : Result<T>()
    /**
     * Every field is nullable, so handlers must expect any of the response parts to be absent.
     */
    data class FailureResponse<out T>(val response : Response?,
                                      val responseBody : ResponseBody?,
                                      val errorBody : ResponseBody?) : Result<T>()
    /** Requested flow was cancelled because App is in background. */
    data class CancelledAppInBackground<out T>(val throwable: Throwable)  : Result<T>()
    /** Requested flow was cancelled. */
    data class Cancelled<out T>(val throwable: Throwable)  : Result<T>()
}

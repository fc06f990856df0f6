/*
 * Error handler for getToken that turns an UnexpectedResponse into a normal FailureResponse item
 * and passes every other error on.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponse
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object UnexpectedResponseFallbackMapper :
    Function<Throwable, ObservableSource<out Result<RequestTokenResponse>>> {
    fun mapToResult(error: Throwable): ObservableSource<out Result<RequestTokenResponse>> {
        return if (error is UnexpectedResponse) {
            // The FailureResponse copies the exception's response, responseBody and errorBody, and
            // the stream completes after this single item.
            Observable.just(Result.FailureResponse(error.response, error.responseBody, error.errorBody))
        } else {
            Observable.error(error)
        }
    }

    override fun apply(t: Throwable): ObservableSource<out Result<RequestTokenResponse>> =
        mapToResult(t)
}

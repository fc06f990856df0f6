/*
 * Error handler for the DB token request that asks the network manager only when the DB reported
 * NoDataError and network fallback is allowed.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import com.pelvaro.authmanagerlite.authtoken.contracts.TokenManager
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal class NoDataFallback(
    private val useNetworkFallback: Boolean,
    private val networkDataSource: TokenManager,
    private val requestParam: RequestParamInternal
) :
    Function<Throwable, ObservableSource<out Result<RequestTokenResponse>>> {
    fun fallbackOnNoData(error: Throwable): ObservableSource<out Result<RequestTokenResponse>> {
        return if (useNetworkFallback && error is NoDataError) {
            networkDataSource.requestToken(requestParam)
        } else {
            // Without fallback a NoDataError becomes AMLException("No token in db"); any other
            // error passes through unchanged even with fallback enabled, so a DB failure that is
            // not NoDataError never reaches the network.
            Observable.error(if (error is NoDataError) AMLException("No token in db") else error)
        }
    }

    override fun apply(t: Throwable): ObservableSource<out Result<RequestTokenResponse>> =
        fallbackOnNoData(t)
}

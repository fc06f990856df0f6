package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import io.reactivex.Observable

//Interface to request token
interface TokenRequester {

    /***
     * API to request a token for the given request parameters.
     *
     * @param params Request parameters used to obtain the token.
     * @return RequestTokenResponse or Error
     */
    fun getToken(params: TokenRequestParams): Observable<Result<RequestTokenResponse>>

    /***
     * API to request a token for the given request parameters. Result object in response indicates whether
     * the token is valid. Error indicates the reason in case a token was not returned.
     *
     * @param params Request parameters used to obtain and validate the token.
     * @return RequestTokenResponse or Error
     */
    fun getTokenForRequest(params: TokenRequestParams, allowCachedResponse: Boolean = true): Observable<Result<RequestTokenResponse>>
}

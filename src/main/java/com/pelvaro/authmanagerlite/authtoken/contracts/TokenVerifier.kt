package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import io.reactivex.Observable
import retrofit2.Response
import java.io.IOException

//Interface to Verify & Validate token
interface TokenVerifier {

    /***
     * Validate token in response and return response with prepared token and status.
     *
     * @param request Request made for the token.
     * @param value Response returned for the request.
     * @return RequestTokenResponse or Error
     */
    fun validateResponse(request: RequestParamInternal, value: Response<String>): Observable<Result<RequestTokenResponse>>

    /***
     * Validate token in response and return response with prepared token and status.
     *
     * @param request Request made for the token.
     * @param value Response returned for the request.
     * @param authType Authentication type value of current request
     * @return RequestTokenResponse or Error
     */
    fun validateResponse(request: RequestParamInternal, value: Response<String>, authType: String): Observable<Result<RequestTokenResponse>>

    /***
     * Validate token in response and return the status.
     *
     * @param response Prepared Response.
     * @param authType Authentication type the response should be validated against.
     * @return Boolean
     */
    @Throws(IOException::class)
    fun isTokenValid(authToken: RequestTokenResponse, authDomain: String): Boolean

    /***
     * Validate token signature and return the status.
     *
     * @param token Token received.
     * @param signature signature from token
     * @return Boolean
     */
    @Throws(IOException::class)
    fun isSignatureValid(authToken: String, authDomain: String): Boolean
}

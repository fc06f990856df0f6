package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import io.reactivex.Observable

//Interface to interact with database
internal interface TokenStore {

    /***
     * API to request token for the given request parameters. Result object in response indicates whether
     * the token is valid. Error indicates the reason in case a token was not returned.
     *
     * @param request Request parameters to be used for a token.
     * @return RequestTokenResponse or Error
     */
    fun requestToken(request: RequestParamInternal): Observable<Result<RequestTokenResponse>>

    /***
     * API to load a challenge response for the given key
     *
     * @param key Key for which challenge response needs to be loaded
     *
     * @return AuthChallenge or Error
     */
    fun loadTokenRecord(key: String): Observable<AuthChallenge>

    /***
     * API to save the token for the retrieved request. The data can be saved in the database with request parameters
     * as the key.
     *
     * @param request Request parameters and the corresponding URL to be associated and stored for the token.
     * @param response Response with token to be stored.
     */
    fun saveToken(request: RequestParamInternal, response: RequestTokenResponse)

    /**
     * API to report an error for a token.
     *
     * @param params Error to report.
     */
    fun reportError(params: UrlChallengeParamInternal)

    /***
     * API to clear tokens for the given request.
     *
     * @param request Request parameters to be used for identifying token to clear.
     */
    fun clearToken(request: RequestParamInternal)
}

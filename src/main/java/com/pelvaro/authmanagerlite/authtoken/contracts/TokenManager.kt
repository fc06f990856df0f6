package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import io.reactivex.Observable

//Interface to manage the workflow to get token & preparing response.
internal interface TokenManager {

    /***
     * API load a challenge response
     *
     * @param params Parameters to be used for getting challenge response
     *
     * @return AuthChallenge or Error
     */
    fun requestTokenRecord(params: TokenRequestParams): Observable<AuthChallenge>

    /***
     * API to get new token or renew token and retrieve it. Response contains the status and token.
     *
     * @param request Request parameters to be used for a token.
     * @return RequestTokenResponse or Error
     */
    fun requestToken(request: RequestParamInternal): Observable<Result<RequestTokenResponse>>

    /***
     * API to save token for the retrieved URL key.
     *
     * @param request RequestParamInternal to be used for identifying a token.
     * @param response RequestTokenResponse with token to be saved.
     */
    fun saveToken(request: RequestParamInternal, response: RequestTokenResponse)

    /**
     * API to report an error for a token
     *
     * @param params UrlChallengeParamInternal describing the error.
     */
    fun reportError(params: UrlChallengeParamInternal)

    /***
     * API to clear token for a URL.
     *
     * @param url URL for whose token needs to be cleared.
     */
    fun clearTokenFor(url: String)

    /***
     * API to get the challenge response for a URL.
     * @returns AuthChallenge or Error
     * @param key the url to get the challenge response.
     *
     */
    fun loadTokenRecord(key: String): Observable<AuthChallenge>

    /***
     * API to clear token for a URL.
     *
     * @param request RequestParamInternal to be used for identifying a token.
     */
    fun clearToken(request: RequestParamInternal)
}

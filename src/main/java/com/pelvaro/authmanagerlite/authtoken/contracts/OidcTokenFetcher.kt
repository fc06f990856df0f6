/*
 * Contract for turning a token-endpoint response into a RequestTokenResponse stream and for
 * persisting that token against the originating request.
 */
package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import io.reactivex.Observable
import retrofit2.Response

internal interface OidcTokenFetcher {
    /**
     * The configuration is nullable, so a call may arrive without one.
     */
    fun fetchOidcToken(request: RequestParamInternal,
                       response: Response<String>,
                       oidcConfig: OIDCConfiguration?): Observable<Result<RequestTokenResponse>>

    fun saveOidcToken(request: RequestParamInternal, response: RequestTokenResponse)
}

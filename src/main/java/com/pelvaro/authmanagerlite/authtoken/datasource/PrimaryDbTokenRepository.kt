/*
 * Stores primary-type tokens. Reads and clears go to the primary database source. Saving tags the
 * request as PRIMARY, writes it through the inherited secondary-source save, then copies it to the
 * SSO token client. Record loading and error reporting are inherited unchanged, so they still use
 * the secondary source.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import com.pelvaro.authmanagerlite.authtoken.contracts.TokenManager
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenType
import com.pelvaro.authmanagerlite.sso.SsoTokenClient
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class PrimaryDbTokenRepository : SecondaryTokenRepository() {

    private val ssoUtils: SsoTokenClient by inject()
    private val dbDataSourcePrimary: TokenManager by inject(named("primaryDbDataSourceName"))

    override fun requestToken(requestParamInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>> {
        return dbDataSourcePrimary.requestToken(requestParamInternal)
    }

    override fun saveToken(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {
        // This is set before both writes so the database record and the SSO copy both carry the
        // PRIMARY type. It also changes the caller's object.
        requestParamInternal.tokenType = TokenType.PRIMARY
        super.saveToken(requestParamInternal, requestTokenResponse)
        ssoUtils.insertToken(requestParamInternal, requestTokenResponse)
    }

    override fun clearToken(requestParamInternal: RequestParamInternal) {
        dbDataSourcePrimary.clearToken(requestParamInternal)
    }
}

/*
 * Implements the token store operations over the TokenManager registered as the secondary database
 * source, passing every call straight through with no extra logic. It is open so
 * PrimaryDbTokenRepository can send reads and clears elsewhere while reusing this save path.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenManager
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenStore
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named

internal open class SecondaryTokenRepository : AMLKoinComponent, TokenStore {
    /**
     * This is private, so a subclass can use this source only by calling the super methods, as
     * PrimaryDbTokenRepository does for saveToken.
     */
    private val dbDataSourceSecondary: TokenManager by inject(named("secondaryDbDataSourceName"))

    override fun requestToken(requestParamInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>> {
        return dbDataSourceSecondary.requestToken(requestParamInternal)
    }

    override fun loadTokenRecord(serviceUrl: String): Observable<AuthChallenge> {
        return dbDataSourceSecondary.loadTokenRecord(serviceUrl)
    }

    override fun saveToken(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {
        dbDataSourceSecondary.saveToken(requestParamInternal, requestTokenResponse)
    }

    override fun reportError(urlChallengeParamInternal: UrlChallengeParamInternal) {
        dbDataSourceSecondary.reportError(urlChallengeParamInternal)
    }

    override fun clearToken(requestParamInternal: RequestParamInternal) {
        dbDataSourceSecondary.clearToken(requestParamInternal)
    }
}

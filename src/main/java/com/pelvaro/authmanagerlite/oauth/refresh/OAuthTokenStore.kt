package com.pelvaro.authmanagerlite.oauth.refresh

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authcode.OidcDbDataParams
import com.pelvaro.authmanagerlite.sso.TrustedAppsTokenScheduler
import com.pelvaro.authmanagerlite.token.source.TokenDataSource
import com.pelvaro.authmanagerlite.token.source.TokenSink
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * Stores received tokens in the db and passes them on to the trusted apps helper;
 * deletes the stored tokens of a store.
 */
class OAuthTokenStore : AMLKoinComponent, TokenSink {
    private val dbDataSource: TokenDataSource by inject (named("oAuthTokenDbDataSourceName"))
    private val saveTokenHelper: TrustedAppsTokenScheduler by inject()
    /**
     * Saves to the db before scheduling the copy for trusted apps.
     */
    override fun receiveToken(oidcDbParam: OidcDbDataParams) {
        dbDataSource.saveToken(oidcDbParam)
        saveTokenHelper.scheduleCopyOAuthToken(oidcDbParam)
    }

    /**
     * Deletes every stored token of this store.
     */
    override fun receiveStoreUrl(storeUrl: String) {
        dbDataSource.deleteTokens(storeUrl)
    }
}

/*
 * Contract for token storage. Reads return Observables, while saving, deleting and presence checks
 * are plain calls; delete and check are keyed by store URL.
 */
package com.pelvaro.authmanagerlite.token.source

import com.pelvaro.authmanagerlite.authcode.OidcDbDataParams
import com.pelvaro.authmanagerlite.authcode.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import io.reactivex.Observable

interface TokenDataSource {
    fun queryToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken>
    fun saveToken(oidcDbParam: OidcDbDataParams)
    fun queryStoreUrl(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<String>
    fun deleteTokens(storeUrl: String)
    fun hasTokens(storeUrl: String): Boolean
}

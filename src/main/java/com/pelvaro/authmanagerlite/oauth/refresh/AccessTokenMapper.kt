/*
 * Turns an OAuthToken into a one-item Observable of its accessToken string, for use as a switchMap
 * function on token streams.
 */
package com.pelvaro.authmanagerlite.oauth.refresh

import com.pelvaro.authmanagerlite.data.model.OAuthToken
import io.reactivex.Observable
import io.reactivex.functions.Function

object AccessTokenMapper : Function<OAuthToken, Observable<String>> {

    private fun mapToAccessToken(token: OAuthToken) : Observable<String> = Observable.just(token.accessToken)

    override fun apply(t: OAuthToken): Observable<String> {
        return mapToAccessToken(t)
    }
}

package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import okhttp3.OkHttpClient

/**
 * What the host app supplies to the auth manager (Koin property "amlClientDependencyProperty").
 */
interface IAMLClientDependency {
    fun onEvent(event: String)

    /** The OIDC client settings for a store, or null when the store has none. */
    fun getOIDCConfiguration(authDomain: String): OIDCConfiguration?

    val userAgent: String?
    val okHttpClientBuilder: OkHttpClient.Builder?
    val okHttpCookieJarProvider: IHttpAMLCookieJarProvider?

    fun onLoggedOut(storeUrl: String?)

    fun leverageWebViewForAuthLogin(): Boolean
}

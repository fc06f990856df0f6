/*
 * Forwards every member of IAMLClientDependency to the implementation bound as
 * "amlClientDependency" in the Koin instance that AMLKoinComponent picks, so callers can hold this
 * wrapper before that binding is looked up.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import okhttp3.OkHttpClient
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * Hands every call on to the host's dependency (bound as "amlClientDependency").
 */
class AMLClientDependencyWrapper : IAMLClientDependency, AMLKoinComponent {

    /**
     * Resolved lazily on first use and then kept; the binding must exist in that Koin instance by
     * then, or inject fails.
     */
    private val clientDependency: IAMLClientDependency by inject(named("amlClientDependency"))

    override fun onEvent(event: String) = clientDependency.onEvent(event)

    override fun getOIDCConfiguration(authDomain: String): OIDCConfiguration? =
        clientDependency.getOIDCConfiguration(authDomain)

    override val userAgent: String?
        get() = clientDependency.userAgent

    override val okHttpClientBuilder: OkHttpClient.Builder?
        get() = clientDependency.okHttpClientBuilder

    override val okHttpCookieJarProvider: IHttpAMLCookieJarProvider?
        get() = clientDependency.okHttpCookieJarProvider

    override fun onLoggedOut(storeUrl: String?) = clientDependency.onLoggedOut(storeUrl)

    override fun leverageWebViewForAuthLogin(): Boolean = clientDependency.leverageWebViewForAuthLogin()
}

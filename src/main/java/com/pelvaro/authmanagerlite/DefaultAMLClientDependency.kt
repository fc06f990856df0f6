package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import okhttp3.OkHttpClient
import org.koin.core.inject

/**
 * The client dependency in use until the host sets its own as the Koin property
 * "amlClientDependencyProperty": no OIDC client, the auth manager's own HTTP client and cookies,
 * custom tabs for the login; events are logged.
 */
open class DefaultAMLClientDependency : IAMLClientDependency, AMLKoinComponent {

    private val logger: Logger2 by inject()

    override fun onEvent(event: String) {
        logger.logInfo("AMLClientDependency", "!@ event $event")
    }

    override fun getOIDCConfiguration(authDomain: String): OIDCConfiguration? = null

    override val userAgent: String? = null

    override val okHttpClientBuilder: OkHttpClient.Builder? = null

    override val okHttpCookieJarProvider: IHttpAMLCookieJarProvider? = null

    override fun onLoggedOut(storeUrl: String?) {
        logger.logInfo("AMLClientDependency", "!@ logged out of $storeUrl")
    }

    override fun leverageWebViewForAuthLogin(): Boolean = false
}

/*
 * Picks the active cookie jar provider and clears cookies from it. The client-supplied provider on
 * the injected dependency wins when present; otherwise the library's own provider is used. It then
 * deletes every cookie that provider's CookieManager stores for a URI.
 */
package com.pelvaro.authmanagerlite.network.providers

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.net.URI

internal class CookieJarProviderWrapper : ICookieJarProviderWrapper, AMLKoinComponent {

    private val tag = "CookieJarProviderWrapper"

    private val clientDependency by inject<IAMLClientDependency>(named("amlClientDependencyWrapper"))
    private val amlCookieJarProvider by inject<IHttpAMLCookieJarProvider>()
    private val logger by inject<ILogger>()

    override fun getCookieJarProvider() : IHttpAMLCookieJarProvider {
        // The provider is resolved again on each call. This matches the jar that
        // OkHttpClientProvider installed only while the dependency returns the same provider.
        return clientDependency.okHttpCookieJarProvider ?: amlCookieJarProvider
    }

    override fun removeCookies(uri: URI) {
        val manager = getCookieJarProvider().getCookieManager()
        // CookieStore.get returns the cookies that match the URI's domain and path.
        val cookies = manager.cookieStore.get(uri)

        logger.logInfo(tag, "!@ removing ${cookies.size} cookies...")
        for (i in 0 until cookies.size) {
            // Each cookie is removed under the URI passed in. For example, three matches produce
            // three remove calls.
            manager.cookieStore.remove(uri, cookies[i])
        }
    }
}

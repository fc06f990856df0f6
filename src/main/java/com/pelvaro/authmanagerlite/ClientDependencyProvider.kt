/*
 * Gives the workspace helper a client dependency object whose only non-null value is the cookie
 * jar, taken from the injected wrapper.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import com.pelvaro.workspace.helper.model.IWHClientDependency
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import org.koin.core.inject

/**
 * Provides the workspace helper with client dependencies like UserAgent, CookieJar and OkHttpClient.Builder.
 */
internal object ClientDependencyProvider : IWHGetClientDependency, AMLKoinComponent {

    private val cookieJarProviderWrapper: ICookieJarProviderWrapper by inject()

    override fun getWHGetClientDependency(): IWHClientDependency {
        // A new instance is made on each call, but every instance reads the same wrapper held by
        // this object.
        return WHClientDependency()
    }

    class WHClientDependency : IWHClientDependency {
        override fun getUserAgent(): String? = null

        override fun getOkHttpClientBuilder(): OkHttpClient.Builder? = null

        override fun getCookieJar(): CookieJar? {
            // The provider is looked up again on every call.
            return cookieJarProviderWrapper.getCookieJarProvider().getCookieJar()
        }
    }
}

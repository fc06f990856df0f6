/*
 * Lazily builds one OkHttpClient the first time okHttpClient is read. Double-checked locking on a
 * volatile field lets concurrent callers share that instance. The builder comes from the client
 * dependency when it supplies one. Otherwise a default builder is made with modern TLS, two-minute
 * timeouts, a User-Agent network interceptor and a logging interceptor. Either way, the wrapper's
 * cookie jar is set before building, so the client shares its cookies with removeCookies.
 */
package com.pelvaro.authmanagerlite.network.providers

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.network.HttpLogInterceptor
import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import com.pelvaro.authmanagerlite.network.contracts.IHttpClientProvider
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.util.concurrent.TimeUnit

/**
 * Default implementation of the IHttpClientProvider
 */
internal class OkHttpClientProvider : AMLKoinComponent, IHttpClientProvider {
    /**
     * Being volatile means a thread that reads a non-null value also sees the fully built client.
     * The field is written only under lock.
     */
    @Volatile
    private var client: OkHttpClient? = null

    private val tag = "AMLOkHttpClientProvider"
    private val lock = Any()
    private val clientDependency by inject<IAMLClientDependency>(named("amlClientDependencyWrapper"))
    private val logger by inject<ILogger>()

    private val cookieJarProviderWrapper by inject<ICookieJarProviderWrapper>()

    override val okHttpClient: OkHttpClient
        get() {
            if (client == null) {
                synchronized(lock) {
                    if (client == null) {
                        client = buildClient()
                    }
                }
            }
            // If buildClient throws, the exception propagates and client stays null, so the next
            // access tries again.
            return client!!
        }

    private fun buildClient() : OkHttpClient {
        // A supplied builder is used as is. The User-Agent, logging, timeout and TLS settings
        // apply only to the default builder.
        val okHttpBuilder = clientDependency.okHttpClientBuilder ?: run {
            val referenceOkHttpBuilder = newOkHttpBuilder()
            val userAgent = clientDependency.userAgent ?: defaultUserAgent()

            referenceOkHttpBuilder
                    // Sets the User-Agent header on every network request
                    .addNetworkInterceptor { chain ->
                        chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
                    }
                    .addInterceptor(HttpLogInterceptor())
        }

        //We must set the cookie jar
        okHttpBuilder.cookieJar(cookieJarProviderWrapper.getCookieJarProvider().getCookieJar())
        // The cookie jar set just above replaces any jar already configured on a supplied builder.
        return okHttpBuilder.build()
    }

    private fun newOkHttpBuilder() : OkHttpClient.Builder {
        logger.logInfo(tag, "!@ leveraging amlOkHttpBuilder...")

        // Starts from MODERN_TLS but enables every cipher suite and TLS version the socket
        // supports.
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .allEnabledCipherSuites()
                .allEnabledTlsVersions()
                .build()

        return OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .connectionSpecs(listOf(spec))
                .followSslRedirects(false)
    }

    private fun defaultUserAgent() : String {
        logger.logInfo(tag, "!@ leveraging amlUserAgent...")
        return "okhttp3.1"
    }
}

/*
 * Builds one OkHttpClient on first request and caches it, using double-checked locking on a
 * private lock object and a volatile field. The builder comes from the injected client dependency
 * when it supplies one, otherwise from a local default with modern TLS and two-minute timeouts.
 * Every request then gets a User-Agent header, and the cookie jar likewise prefers the
 * dependency's own over the injected provider's.
 */
package com.pelvaro.workspace.helper.common

import com.pelvaro.workspace.helper.WHKoinComponent
import com.pelvaro.workspace.helper.model.IHttpClientProvider
import com.pelvaro.workspace.helper.model.IWHClientDependency
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 *  createHttpClient takes the client dependency's OkHttpClient.Builder, or falls back to
 *  `createClientBuilder`, and then tacks on rest of the configuration
 */
class HttpClientProviderImpl : WHKoinComponent, IHttpClientProvider {

    private val logTag = "HttpClientProviderImpl"
    private val lock = Any()

    /**
     * Volatile so a thread reading outside the lock sees the fully built client.
     */
    @Volatile
    private var httpClient: OkHttpClient? = null
    private val clientDependency: IWHClientDependency by inject(named("whClientDependencyWrapperName"))
    private val logger: ILogger by inject()
    private val cookieJarProvider: CookieJarProvider by inject()

    private fun createHttpClient(): OkHttpClient {
        val httpClientBuilder = clientDependency.okHttpClientBuilder ?: createClientBuilder()
        // As a network interceptor it sets the header on each request actually sent, and it
        // re-reads the user agent from the dependency per request, falling back to ctxStoreHelper
        // when that is null.
        httpClientBuilder.addNetworkInterceptor { chain ->
            val userAgent =
                clientDependency.userAgent?.let { userAgent ->
                    return@let userAgent
                } ?: "ctxStoreHelper"
            val requestBuilder = chain.request().newBuilder().header("User-Agent", userAgent).build()
            chain.proceed(requestBuilder)
        }

        val cookieJar =
            clientDependency.cookieJar?.let { return@let it } ?: cookieJarProvider.createCookieJar()
        val okHttpClient = httpClientBuilder.cookieJar(cookieJar).build()
        return okHttpClient
    }

    /**
     * used by createHttpClient to generate client builder
     */
    private fun createClientBuilder(): OkHttpClient.Builder {
        logger.info(
                logTag,
            "!@ leveraging helpersdk okhttp jar..."
        )
        // Starts from MODERN_TLS but enables every cipher suite and TLS version the platform has.
        val spec =
            ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .allEnabledCipherSuites()
                .allEnabledTlsVersions()
                .build()
        val builder =
            OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .connectionSpecs(listOf(spec))
                .followSslRedirects(false)

        return builder
    }

    override fun getHttpClient(): OkHttpClient {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each building a client.
        if (httpClient == null){
            synchronized(lock){
                if (httpClient == null){
                    httpClient = createHttpClient()
                }
            }
        }
        return httpClient ?: throw NullPointerException()
    }
}

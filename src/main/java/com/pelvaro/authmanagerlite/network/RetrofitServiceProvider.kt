/*
 * Builds a Retrofit implementation of AuthApi for the given base URL. It runs on the OkHttp client
 * that the injected IHttpClientProvider hands out. The service is created once, when the instance
 * is constructed, and every getService call returns that same object.
 */
package com.pelvaro.authmanagerlite.network

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.network.contracts.IHttpClientProvider
import okhttp3.OkHttpClient
import org.koin.core.inject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Provider with access to the HTTP/Retrofit API
 */
internal class RetrofitServiceProvider(baseUrl: String) : AMLKoinComponent {

    private val httpClientProvider: IHttpClientProvider by inject()

    /**
     * Property initializers run in declaration order, so this line must stay below
     * httpClientProvider. Reading the lazy delegate here resolves the provider and fetches its
     * client.
     */
    private val service = createService(httpClientProvider.okHttpClient, baseUrl, AuthApi::class.java)

    fun getService() = service

    /**
     * The scalars converter limits bodies to strings and primitives. The RxJava2 adapter lets
     * AuthApi methods return Rx types.
     */
    private fun <T> createService(client: OkHttpClient, baseUrl: String,  serviceClass: Class<T>): T {
        return Retrofit.Builder()
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(baseUrl)
                .build()
                .create(serviceClass)
    }
}

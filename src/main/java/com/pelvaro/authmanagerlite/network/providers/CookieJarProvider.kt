/*
 * Holds one CookieManager that accepts all cookies, plus a JavaNetCookieJar backed by it. OkHttp
 * requests and direct CookieStore edits therefore work on the same cookies.
 */
package com.pelvaro.authmanagerlite.network.providers

import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import okhttp3.CookieJar
import okhttp3.JavaNetCookieJar
import java.net.CookieManager
import java.net.CookiePolicy

internal class CookieJarProvider : IHttpAMLCookieJarProvider {
    override fun getCookieJar(): CookieJar = cookieJar

    override fun getCookieManager() = cookieManager

    private val cookieManager = CookieManager()
    private val cookieJar = JavaNetCookieJar(cookieManager)

    init {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
    }
}

package com.pelvaro.authmanagerlite.network.contracts

import okhttp3.CookieJar
import java.net.CookieManager

/**
 * A cookie jar for OkHttp together with the CookieManager that holds its cookies.
 */
interface IHttpAMLCookieJarProvider {
    fun getCookieJar(): CookieJar

    fun getCookieManager(): CookieManager
}

package com.pelvaro.workspace.helper.common

import java.net.CookieManager
import okhttp3.CookieJar
import okhttp3.JavaNetCookieJar

/**
 * Gives each client an in-memory cookie jar of its own.
 */
class DefaultCookieJarProvider : CookieJarProvider {
    override fun createCookieJar(): CookieJar = JavaNetCookieJar(CookieManager())
}

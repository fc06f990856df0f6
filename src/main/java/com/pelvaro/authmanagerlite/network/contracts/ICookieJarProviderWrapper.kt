package com.pelvaro.authmanagerlite.network.contracts

import java.net.URI

/**
 * Gives the cookie jar in use (the host's or the auth manager's own) and removes cookies from it.
 */
interface ICookieJarProviderWrapper {
    fun getCookieJarProvider(): IHttpAMLCookieJarProvider

    fun removeCookies(uri: URI)
}

/*
 * Supplies new OkHttp cookie jars to whoever builds the HTTP client.
 */
package com.pelvaro.workspace.helper.common

import okhttp3.CookieJar

interface CookieJarProvider {
    /**
     * Creates a CookieJar.
     */
    fun createCookieJar(): CookieJar
}

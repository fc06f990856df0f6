package com.pelvaro.browserview.ui

import android.net.http.SslError
import android.webkit.WebView

/**
 * BrowserCallback contains specific callback listeners, such as onPageStarted, onPageFinished etc.
 *
 */
interface BrowserCallback {

    fun onProgressChanged(view: WebView?, newProgress: Int)

    fun toggleConnectionSecured(flag: Boolean)

    fun onReceivedError(errorDescription: String)

    fun onReceivedSSLError(error: SslError?)

    fun onLoadUrl(url: String?)

    fun onPageStarted(url: String)

    fun onPageFinished(url: String?)
}

/*
 * Forwards WebView page-load and error events to a BrowserCallback and tracks whether the current
 * page counts as a secured connection. An SSL error adds the failing host to untrustedHosts, which
 * onPageStarted later checks along with the URL scheme to report the security state. onPageStarted
 * also records pageUrl, which both error handlers use so that only errors for the page itself
 * reach the callback. Cancelling on SSL errors happens only if handleSSLError(true) was called
 * before the error arrives.
 */
package com.pelvaro.browserview.ui

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import citrix.java.net.URL
import draleVel.android.webkit.WebViewClient
import com.pelvaro.browserview.logging.Logger2
import com.pelvaro.browserview.logging.impl.AndroidLogger
import java.net.MalformedURLException

/**
 * BrowserWebViewClient handles the events related to WebResponse completion, such as OnError or onPageFinished
 *
 */

open class BrowserWebViewClient constructor(val browserCallback: BrowserCallback) : WebViewClient() {
    private var handleSSLError = false
    private val logger: Logger2 = AndroidLogger()

    private val tag = "BrowserWebViewClient"

    /**
     * Hosts that produced an SSL error; this class never removes entries, so a host stays insecure
     * for every later page start.
     */
    var untrustedHosts = HashSet<String>();
    internal var pageUrl: String? = null
        private set

    /**
     * A MalformedURLException yields "", so all unparsable URLs share that one entry in
     * untrustedHosts.
     */
    private fun getHostnameFromUrl(url: String?): String {
        return try {
            val urlObject: java.net.URL? = URL.createObject(url)
            URL.getHost(urlObject)
        } catch (e: MalformedURLException) {
            ""
        }
    }

    override fun ctx_onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        if (error == null)
            return
        // SSL errors without a URL are ignored entirely, with no callback and no handler call.
        error.url?.let { url ->
            val hostName = getHostnameFromUrl(url);
            logger.logWarning(tag, "onReceivedSslError for host : ${hostName}, handleSSLError : ${handleSSLError}, primaryError : ${error.primaryError}")
            untrustedHosts.add(hostName)
            browserCallback.toggleConnectionSecured(false)
            browserCallback.onReceivedSSLError(error)
            // The handler is cancelled only when enabled; otherwise this method leaves the handler
            // untouched.
            if (handleSSLError)
                handler?.cancel()
        }
    }

    fun handleSSLError(enable: Boolean) {
        handleSSLError = enable
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        browserCallback.onPageFinished(url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        pageUrl = url
        val hostName = getHostnameFromUrl(url);
        val isConnectionSecured = !(URLUtil.isHttpUrl(url) || untrustedHosts.contains(hostName))
        logger.logDebug(tag, "onPageStarted, isConnectionSecured : $isConnectionSecured")
        browserCallback.toggleConnectionSecured(isConnectionSecured)
        browserCallback.onPageStarted(url!!)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        logger.logWarning(tag, "onReceivedError, error: ${error?.description}")
        // Requests whose URL string differs from pageUrl are ignored, and nothing is reported
        // before the first onPageStarted.
        pageUrl?.let { pageUrl ->
            if (request?.url?.toString() == pageUrl)
                browserCallback.onReceivedError(error?.description.toString())
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        logger.logWarning(tag, "onReceivedError, error: ${errorResponse?.statusCode}")
        pageUrl?.let { pageUrl ->
            if (request?.url?.toString() == pageUrl)
                // The status code is sent as text, so 404 becomes "404".
                browserCallback.onReceivedError(errorResponse?.statusCode.toString())
        }
    }
}

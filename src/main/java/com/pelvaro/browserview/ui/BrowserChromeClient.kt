package com.pelvaro.browserview.ui

import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * BrowserChromeClient forwards Progress changes
 * of the WebView to the callback
 *
 */

open class BrowserChromeClient(private val browserCallback: BrowserCallback) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        browserCallback.onProgressChanged(view, newProgress)
    }
}

/*
 * WebView subclass that reports each loadUrl call to an optional BrowserCallback after handing the
 * URL to the superclass. The constructors only pass their arguments through to
 * draleVel.android.webkit.WebView.
 */
package com.pelvaro.browserview.ui

import android.content.Context
import android.util.AttributeSet
import draleVel.android.webkit.WebView

open class BrowserWebView : WebView {
    /**
     * This is null until setBrowserCallback is called and may be set back to null, and loads then
     * go unreported.
     */
    private var callback: BrowserCallback? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    override fun loadUrl(url: String) {
        // The callback fires after super.loadUrl returns, with the same URL that was passed in.
        super.loadUrl(url)
        callback?.onLoadUrl(url)
    }

    override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>) {
        super.loadUrl(url, additionalHttpHeaders)
        callback?.onLoadUrl(url)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        privateBrowsing: Boolean
    ) : super(context, attrs, defStyleAttr, privateBrowsing)

    fun setBrowserCallback(callback: BrowserCallback?) {
        this.callback = callback
    }
}

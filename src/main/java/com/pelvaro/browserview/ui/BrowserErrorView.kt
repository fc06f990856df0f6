/*
 * Shows an error screen: every constructor calls init, which inflates the error layout into this
 * view, binds its child views and makes this view the retry button's click listener. setErrorView
 * chooses the image, texts and the retry and code visibility by matching the error description
 * against the BrowserConstants strings. A retry click goes to the ErrorViewCallback given to
 * setCallback.
 */
package com.pelvaro.browserview.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import citrix.android.content.Context.getString
import com.pelvaro.browserview.R
import com.pelvaro.browserview.logging.Logger2
import com.pelvaro.browserview.logging.impl.AndroidLogger

/**
 * BrowserErrorView contains Error defined in view form
 *
 */
class BrowserErrorView : LinearLayout, View.OnClickListener {

    /**
     * These are assigned in init, which every constructor runs, so they are set before any other
     * member can reach them.
     */
    internal lateinit var errorImageView: ImageView
    internal lateinit var errorTitleView: TextView
    internal lateinit var errorDescriptionView: TextView
    internal lateinit var errorCodeView: TextView
    internal lateinit var errorRetryView: TextView
    private val logger: Logger2 = AndroidLogger()
    private val tag = "BrowserErrorView"
    /**
     * This stays null until setCallback is called, and onClick skips the call while it is null.
     */
    private var callback: ErrorViewCallback? = null

    constructor(context: Context?) : super(context) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context)
    }

    private fun init(context: Context?) {
        // Passing this as the root attaches the inflated layout to this view, so the lookups below
        // search this view's own children.
        val errorView: View =
            LinearLayout.inflate(context, R.layout.web_view_error_layout, this)
        errorImageView = errorView.findViewById(R.id.error_view_image)
        errorTitleView = errorView.findViewById(R.id.error_view_title)
        errorDescriptionView = errorView.findViewById(R.id.error_view_description)
        errorCodeView = errorView.findViewById(R.id.error_view_code_button)
        errorRetryView = errorView.findViewById(R.id.error_view_retry_button)

        errorRetryView.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The id check means only a click on the retry button reaches the callback.
        if (v?.id == R.id.error_view_retry_button) {
            callback?.onErrorViewRefresh()
        }
    }

    internal fun setCallback(errorViewCallback: ErrorViewCallback) {
        callback = errorViewCallback
    }

    internal fun setErrorView(errorDescription: String) {
        logger.logDebug(tag, "setErrorView called for error description : $errorDescription")
        // These are reset to the defaults first because an internet-disconnected call leaves retry
        // shown and the code hidden, and the other branches do not set these views themselves.
        errorRetryView.visibility = View.GONE
        errorCodeView.visibility = View.VISIBLE

        // Matching uses exact string equality. net::ERR_INTERNET_DISCONNECTED shows the
        // no-internet screen with retry, and net::ERR_NAME_NOT_RESOLVED shows the DNS description
        // with the code. Any other text, such as a status like 404, falls to the generic branch.
        when (errorDescription) {
            internetDisconnected -> {
                errorImageView.setImageResource(R.drawable.ic_no_internet)
                errorTitleView.text = getString(context, R.string.no_internet_error_title)
                errorDescriptionView.text =
                    getString(context, R.string.no_internet_error_description)
                errorRetryView.visibility = View.VISIBLE
                errorCodeView.visibility = View.GONE
            }
            dnsLookupFailed -> {
                errorImageView.setImageResource(R.drawable.ic_webpage_not_available)
                errorTitleView.text = getString(context, R.string.generic_error_title)
                errorDescriptionView.text =
                    getString(context, R.string.dns_lookup_failed_error_description)
                // The raw description is passed as the argument to the generic_error_code string
                // shown in the code view.
                errorCodeView.text = getString(context, R.string.generic_error_code, errorDescription)
            }
            else -> {
                errorImageView.setImageResource(R.drawable.ic_webpage_not_available)
                errorTitleView.text = getString(context, R.string.generic_error_title)
                errorDescriptionView.text =
                    getString(context, R.string.generic_error_description)
                errorCodeView.text = getString(context, R.string.generic_error_code, errorDescription)
            }
        }
    }

    interface ErrorViewCallback {
        fun onErrorViewRefresh()
    }
}

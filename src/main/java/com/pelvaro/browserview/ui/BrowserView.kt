/*
 * BrowserView is a LinearLayout that inflates the browser_view layout and wraps a BrowserWebView
 * handed in through addWebView. It keeps the toolbar, address bar, progress bar, padlock and error
 * screen in step with that web view. Page events reach it through BrowserCallback and update the
 * UI. Clicks on the toolbar, padlock, navigation arrows and the error screen's refresh come in
 * through listeners and are passed on to an optional OnBrowserViewListener. addWebView must run
 * before any page callback or click that touches webView, because the lateinit property throws
 * until it is set.
 */
package com.pelvaro.browserview.ui

import android.app.AlertDialog
import android.content.Context
import android.net.http.SslError
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.Toolbar
import citrix.android.view.ViewGroup
import citrix.android.webkit.WebView
import com.pelvaro.browserview.R
import com.pelvaro.browserview.logging.Logger2
import com.pelvaro.browserview.logging.impl.AndroidLogger

class BrowserView : LinearLayout, View.OnClickListener, Toolbar.OnMenuItemClickListener, BrowserCallback,
    BrowserErrorView.ErrorViewCallback {

    private val logger: Logger2 = AndroidLogger()
    private val tag = "BrowserView"

    /**
     * Optional external listener; every notification uses a safe call, so while it is null these
     * events are simply dropped.
     */
    private var browserViewListener: OnBrowserViewListener? = null
    /**
     * Receives every menu item other than refresh; it is set by inflateMoreMenuOptions.
     */
    private var customMenuItemOnClickListener: Toolbar.OnMenuItemClickListener? = null

    @VisibleForTesting
    internal lateinit var toolbar: Toolbar
    @VisibleForTesting
    internal lateinit var closeButton: View
    @VisibleForTesting
    internal lateinit var addressBar: TextView
    @VisibleForTesting
    internal lateinit var padLockIcon: ImageView
    @VisibleForTesting
    internal lateinit var webView: BrowserWebView
    /**
     * Starts as true and only toggleConnectionSecured changes it; both the padlock drawable and
     * the padlock dialog title read it.
     */
    private var isConnectionSecured = true
    /**
     * Read from the IsTabLayout resource in initView, which runs before initToolbar, so the
     * navigation views are looked up only when it is true.
     */
    private var isTablet = false
    @VisibleForTesting
    internal lateinit var refreshButton: MenuItem
    @VisibleForTesting
    internal var alertDialog: AlertDialog? = null
    @VisibleForTesting
    internal lateinit var progressBarFrame: View
    @VisibleForTesting
    internal lateinit var progressBar: ProgressBar
    internal lateinit var dividerView: View
    private lateinit var contentView: FrameLayout
    /**
     * The navigation arrows stay null unless isTablet is true, so every use of them goes through a
     * safe call.
     */
    private var leftNav: ImageView? = null
    private var rightNav: ImageView? = null
    internal lateinit var errorView: BrowserErrorView
    @VisibleForTesting
    internal lateinit var toolbarFooter: FrameLayout
    /**
     * When false, tapping an arrow only notifies the listener and leaves the web view's history
     * alone.
     */
    private var shouldHandleNavigation = true

    /**
     * Shows or hides the navigation buttons.
     * If handleNavigation is true, clicking the navigation buttons makes this view navigate
     * the web view back or forward; otherwise only the listener is notified.
     */

    fun enableAndHandleNavigation(enableNavigationView: Boolean, handleNavigation: Boolean = true) {
        // The flag is stored even when the arrows are null, and it is read later in onClick.
        shouldHandleNavigation = handleNavigation
        val visibility = if (enableNavigationView) VISIBLE else GONE
        leftNav?.visibility = visibility
        rightNav?.visibility = visibility
    }


    fun toggleActionBar(flag: Boolean) {
        val visibility = if (flag) View.VISIBLE else View.GONE
        toolbar.visibility = visibility
        // The footer is shown or hidden together with the toolbar, so both always share one
        // visibility.
        toolbarFooter.visibility = visibility
    }


    constructor(context: Context?) : super(context) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    /**
     * The order matters: initView inflates the layout and sets isTablet, and initToolbar then
     * searches that inflated hierarchy and branches on isTablet.
     */
    private fun init(context: Context?) {
        initView(context)
        initToolbar()
    }

    /**
     *  Initializes toolbar
     */
    private fun initToolbar() {
        toolbar = findViewById(R.id.toolbar)
        toolbarFooter = findViewById(R.id.toolbar_footer_view)

        // The close button and URL field are looked up inside the toolbar rather than the whole
        // view.
        closeButton = ViewGroup.findViewById(toolbar, R.id.close_button)
        addressBar = ViewGroup.findViewById(toolbar, R.id.url) as TextView
        progressBarFrame = findViewById(R.id.progress_bar_layout)
        progressBar = findViewById(R.id.progress_horizontal)

        toolbar.menu.findItem(R.id.refresh).also { refreshButton = it }
        // This view handles refresh itself and forwards other menu items in onMenuItemClick.
        toolbar.setOnMenuItemClickListener(this)

        (ViewGroup.findViewById(toolbar, R.id.close_button) as ImageView).setOnClickListener(this)

        // On phones, leftNav and rightNav remain null and get no click listeners.
        if (isTablet) {
            (ViewGroup.findViewById(toolbar, R.id.right_nav) as ImageView?).also { rightNav = it }
            (ViewGroup.findViewById(toolbar, R.id.left_nav) as ImageView?).also { leftNav = it }
            leftNav?.setOnClickListener(this)
            rightNav?.setOnClickListener(this)
        }

        addressBar = ViewGroup.findViewById(toolbar, R.id.url) as TextView
        progressBarFrame = findViewById(R.id.progress_bar_layout)
        progressBar = findViewById(R.id.progress_horizontal)
        // The progress frame starts hidden and is shown only when a non-blank page starts loading.
        progressBarFrame.visibility = View.GONE

        padLockIcon = findViewById(R.id.padlock)
        padLockIcon.setOnClickListener(this)

        dividerView = findViewById(R.id.divider)
        // The divider and the progress frame swap places: showProgressBar hides the divider and
        // hideProgressBar shows it again.
        dividerView.visibility = VISIBLE
    }

    /**
     * Initializes the browserview components
     */
    private fun initView(context: Context?) {
        // With a null context this falls back to false, which gives the phone layout.
        isTablet = context?.let { citrix.android.content.Context.getResources(it) }?.getBoolean(
            R.bool.IsTabLayout
        ) ?: false
        // Passing this as the root attaches the inflated children directly to this LinearLayout.
        val view: View = View.inflate(
            context,
            R.layout.browser_view, this
        )
        contentView = citrix.android.view.View.findViewById(view, R.id.contentLayout) as FrameLayout
        errorView = citrix.android.view.View.findViewById(view, R.id.errorView) as BrowserErrorView
        // The error screen's refresh button calls back into onErrorViewRefresh.
        errorView.setCallback(this)
    }

    /**
     * Sets the padlock image as secure or not secure
     */
    private fun setPadlockImage(secure: Boolean) {
        val drawable = if (secure) R.drawable.ic_svg_secure else R.drawable.ic_svg_not_secure
        // The update is posted, so the image change runs on the view's UI thread after any work
        // already queued there.
        padLockIcon.post {
            padLockIcon.setImageResource(drawable)
        }
    }

    /**
     * Shows progressbar with 0 percentage
     */
    private fun showProgressBar() {
        progressBarFrame.visibility = View.VISIBLE
        dividerView.visibility = View.GONE
        // Resetting to 0 stops the previous page's progress from flashing while the new page
        // starts.
        progressBar.progress = 0
    }

    /**
     * Hides progressbar
     */
    private fun hideProgressBar() {
        // The refresh item reappears when loading ends; onPageStarted hides it for non-blank
        // pages.
        refreshButton.isVisible = true
        progressBarFrame.visibility = View.GONE
        dividerView.visibility = View.VISIBLE

    }

    /**
     *  Called when padlock is clicked to show dialog explaing connection status
     */
    private fun showSecureConnectionMessage() {
        val titleResId =
            if (isConnectionSecured) R.string.webview_lock_dialog_title else R.string.webview_unlock_dialog_title
        // The dialog shows the current URL, and its title depends on isConnectionSecured.
        val urlString = webView.url
        alertDialog = AlertDialog.Builder(context)
            .setTitle(titleResId)
            .setMessage(urlString)
            .setPositiveButton(R.string.webview_dialog_close) { dialog, _ ->
                dialog.dismiss()
                // The reference is cleared when the close button dismisses the dialog.
                alertDialog = null
            }
            .show()
    }

    /**
     * Sets navigation actions right/left for tablets
     */
    private fun toggleNavigationView(webView: BrowserWebView) {
        // Only tablets have arrows; each one is enabled just when the web view has history in that
        // direction.
        if (isTablet) {
            leftNav?.isEnabled = webView.canGoBack()
            rightNav?.isEnabled = webView.canGoForward()
        }

    }


    /**
     * Adds Webview to the Browserview content
     */
    fun addWebView(webView: BrowserWebView) {
        // The web view is placed in the content frame and registered for callbacks, so its page
        // events flow into this view.
        contentView.addView(webView)
        this.webView = webView
        webView.setBrowserCallback(this)
    }

    /**
     *  Inflates additional menu items in toolbar
     */
    fun inflateMoreMenuOptions(resId: Int, listener: Toolbar.OnMenuItemClickListener) {
        // The items are added to the existing menu, so refresh stays and is still handled here.
        toolbar.inflateMenu(resId)
        this.customMenuItemOnClickListener = listener
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.close_button -> {
                browserViewListener?.onClose()
            }

            R.id.padlock -> {
                showSecureConnectionMessage()
            }

            R.id.left_nav -> {
                if (shouldHandleNavigation) {
                    webView.goBack()
                    // The arrows' enabled state is checked again right after stepping through
                    // history.
                    toggleNavigationView(webView)
                }

                browserViewListener?.onLeftNav()

            }

            R.id.right_nav -> {

                if (shouldHandleNavigation) {
                    webView.goForward()
                    toggleNavigationView(webView)
                }

                browserViewListener?.onRightNav()
            }

        }
    }

    /**
     * calls when the refresh button from the Error Screen is clicked
     */
    override fun onErrorViewRefresh() {
        logger.logDebug(tag, "Refresh button clicked from error view")
        refresh()
    }

    /**
     * Refreshes the webview
     */
    private fun refresh() {
        // about:blank means the error state, because onReceivedError loads it. For example, if a
        // load fails, goBack returns to the failed page and the error screen is swapped back out
        // for the web view.
        if ("about:blank" == webView.url) {
            webView.goBack()
            errorView.visibility = GONE
            webView.visibility = VISIBLE
        } else {
            // Any other page is simply reloaded in place.
            WebView.reload(webView)
        }
    }

    override fun onLoadUrl(url: String?) {
        // The blank error page is never written to the address bar, so it keeps showing the URL
        // that failed.
        if (url != "about:blank") {
            addressBar.text = url
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.refresh -> {
                logger.logDebug(tag, "Refresh button clicked from Menu")
                refresh()
                true
            }
            else -> customMenuItemOnClickListener?.onMenuItemClick(item) ?: false
        }
    }

    override fun onPageFinished(url: String?) {
        toggleNavigationView(webView)
        // The padlock is redrawn at the end of each page using whatever flag the caller last set.
        setPadlockImage(isConnectionSecured)
        browserViewListener?.onPageFinishedUrl(url)
    }

    override fun onPageStarted(url: String) {
        toggleNavigationView(webView)
        // Only real pages show progress and hide refresh; a blank page removes the progress bar
        // straight away.
        if (url != "about:blank") {
            addressBar.text = url
            showProgressBar()
            refreshButton.isVisible = false

        } else {
            hideProgressBar()
        }
        browserViewListener?.onPageStartUrl(url)
    }

    override fun onProgressChanged(view: android.webkit.WebView?, newProgress: Int) {
        progressBar.progress = newProgress
        // Reaching 100 percent hides the bar, brings back the divider and shows refresh again.
        if (newProgress == 100) {
            hideProgressBar()
        }
    }

    override fun onReceivedError(errorDescription: String) {
        logger.logWarning(tag, "onReceivedError in BrowserView, errorDescription : $errorDescription")
        // The page is replaced with about:blank, and refresh later uses that marker to go back to
        // the failed page.
        WebView.loadUrl(webView, "about:blank")
        errorView.visibility = VISIBLE
        webView.visibility = GONE
        errorView.setErrorView(errorDescription)
    }

    override fun onReceivedSSLError(error: SslError?) {
        logger.logWarning(tag, "onReceivedSSLError in BrowserView")
        // An SSL error only redraws the padlock with the current flag; the flag itself changes
        // only through toggleConnectionSecured.
        setPadlockImage(isConnectionSecured)
    }


    fun setBrowserViewCallback(callback: OnBrowserViewListener?) {
        browserViewListener = callback
    }

    override fun toggleConnectionSecured(flag: Boolean) {
        isConnectionSecured = flag
    }
}

/*
 * Runs a login page inside an in-app web view and watches each navigation for the auth redirect
 * URI. onCreate reads the page URL, auth type and store URL from the intent, builds the browser
 * view, configures the web view and loads the page. When a navigation matches the redirect prefix
 * chosen by auth type, the URI goes to TokenRedirectActivity and this activity finishes. The
 * shared handledCustomUrl flag then stops onDestroy from publishing a cancellation event on the
 * EventBus.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.R
import com.pelvaro.authmanagerlite.common.AuthEvents
import com.pelvaro.authmanagerlite.common.EventBus
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.data.model.AuthType
import com.pelvaro.browserview.ui.BrowserChromeClient
import com.pelvaro.browserview.ui.BrowserView
import com.pelvaro.browserview.ui.BrowserWebView
import com.pelvaro.browserview.ui.BrowserWebViewClient
import com.pelvaro.browserview.ui.OnBrowserViewListener
import org.koin.core.inject
import org.koin.core.qualifier.named

class WebViewActivity:AppCompatActivity(), AMLKoinComponent,
    OnBrowserViewListener {

    private val TAG = "WebViewActivity"
    private val logger by inject<ILogger>()
    private val citrixAuthWebViewSchemeProvider by inject<CitrixAuthWebViewSchemeProvider>()
    private val amClientDependency by inject<IAMLClientDependency>(qualifier = named("amlClientDependencyWrapper"))

    lateinit var webViewClient: BrowserWebViewClient
    lateinit var browserView: BrowserView
    lateinit var webView: BrowserWebView
    private lateinit var authType: AuthType
    private lateinit var storeUrl: String
    /**
     * Lets onDestroy tell a finished redirect from the user leaving. While false, destruction is
     * reported as a cancelled login.
     */
    private var handledCustomUrl = false

    companion object {
        const val EXTRA_URL = "web_view_url"
        const val EXTRA_STORE_URL = "extra_store_url"
    }

    private fun configureWebView(settings: WebSettings) {
        // Both shouldOverrideUrlLoading overloads go through handleCustomUri. Returning true keeps
        // the web view from loading the redirect URI itself.
        webViewClient = object : BrowserWebViewClient(this@WebViewActivity.browserView) {

            private fun handleCustomUri(uri: Uri?): Boolean {

                val scheme = isAuthRedirectUri(uri)

                if (scheme) {
                    logger.logInfo(TAG, "!@ handling the custom url from webview client")
                    // Set before launchTokenRedirect because that call finishes the activity,
                    // which leads to onDestroy reading this flag.
                    handledCustomUrl = true
                    launchTokenRedirect(uri)
                }

                return scheme
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return handleCustomUri(request?.url)
            }

            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView?, s: String?): Boolean {
                // Older callback that receives the raw URL string, parsed so the same prefix check
                // applies.
                return handleCustomUri(Uri.parse(s))
            }

        }

        webViewClient.handleSSLError(true)
        webView.setWebViewClient(webViewClient)
        webView.setWebChromeClient(BrowserChromeClient(this@WebViewActivity.browserView))
        settings.javaScriptEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        settings.allowUniversalAccessFromFileURLs = false
        // Ignores the cache and loads every page from the network.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE

        //user agent append
        settings.userAgentString = settings.userAgentString + " " + amClientDependency.userAgent
    }

    fun launchTokenRedirect(uri: Uri?) {
        val tokenRedirectActivityIntent = Intent(this,
            TokenRedirectActivity::class.java)
        tokenRedirectActivityIntent.data = uri
        // The redirect URI travels as the intent data; finishing afterwards keeps Back from
        // returning to the login page.
        startActivity(tokenRedirectActivityIntent)
        finish()
    }

    fun isAuthRedirectUri(uri: Uri?):Boolean {
        val redirectUri = if(authType == AuthType.DSAUTH){
            citrixAuthWebViewSchemeProvider.getRedirectScheme()
        } else {
            citrixAuthWebViewSchemeProvider.getRedirectUriForStore(storeUrl)
        }

        return uri != null && uri.toString().startsWith(redirectUri, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        logger.logDebug(TAG, "onCreate() called!!")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        val url = intent.getStringExtra(EXTRA_URL)
        // The cast throws if the auth_type extra is missing, so callers must always supply it.
        authType = intent.getSerializableExtra("auth_type") as AuthType
        storeUrl = intent.getStringExtra(EXTRA_STORE_URL)

        browserView = findViewById(R.id.browser_view)
        // Inflated without a parent; only the inner web view is kept and attached through
        // addWebView.
        val browserWebView = layoutInflater.inflate(R.layout.browser_webview, null)
        webView = browserWebView.findViewById(R.id.webView)
        browserView.addWebView(webView)
        browserView.setBrowserViewCallback(this)
        val settings = webView.settings

        // Must come after webView and browserView are assigned, since configureWebView reads both.
        configureWebView(settings)
        if(url != null)
            webView.loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        if(!handledCustomUrl ){
            // The failure event type follows the auth type, so only the listener for the active
            // flow gets the LoginCancelledByUser error.
            EventBus.publish(
                if (authType == AuthType.DSAUTH) {
                    AuthEvents.DsAuthTokenFetchFailure(LoginCancelledByUser("Login cancelled by user..."))
                } else {
                    AuthEvents.OidcCodeFetchFailure(LoginCancelledByUser("Login cancelled by user..."))
                }
            )
        }
    }

    override fun onClose() {
        // Closing from the browser view's own controls ends the activity without a redirect, so
        // onDestroy reports a cancelled login.
        finish()
    }
}

/*
 * Shows a logout URL in an in-app WebView with JavaScript enabled. The URL comes from the
 * extra_launch_url extra, the same key CCTabDSAuthLogoutActivity.createIntent writes. A
 * LogoutWebViewClient bound to this activity as its LogoutCallback is attached to the WebView.
 * onLogout closes the activity, and so does the action bar's up button.
 */
package com.pelvaro.authmanagerlite.customtab

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import draleVel.androidx.appcompat.app.AppCompatActivity

import citrix.android.content.Intent

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.R
import com.pelvaro.authmanagerlite.common.contracts.ILogger

import org.koin.core.inject

class DSAuthLogoutWebViewActivity: AppCompatActivity(), LogoutCallback, AMLKoinComponent {

    private val tag = "WebViewLogout"
    private val logger: ILogger by inject()

    /**
     * Built during construction with this instance as its LogoutCallback, so each activity has its
     * own client.
     */
    private val webViewClient: WebViewClient = LogoutWebViewClient(this)

    override fun onLogout() {
        this.finish()
    }

    override fun ctx_onCreate(savedInstanceState: Bundle?) {
        super.ctx_onCreate(savedInstanceState)
        
        setContentView(R.layout.dsauth_logout_activity)
        val launchUrl = Intent.getStringExtra(intent, "extra_launch_url")

        // The layout must contain a WebView with id webview, or the cast fails.
        val mWebView = findViewById<View>(R.id.webview) as WebView
        mWebView.settings.javaScriptEnabled = true
        citrix.android.webkit.WebView.setWebViewClient(mWebView, webViewClient);
        supportActionBar?.setDisplayHomeAsUpEnabled(true);

        logger.logInfo(tag, "!@ loading logout url.. ");
        citrix.android.webkit.WebView.loadUrl(mWebView, launchUrl);
    }

    companion object {
    }

    /**
     * Only the up (home) item is handled here; any other item falls through to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}

/*
 * Opens a logout URL in a custom tab and closes itself once the user comes back. The URL arrives
 * as an intent extra read in ctx_onCreate. The first ctx_onResume launches the tab with the
 * package the base class keeps in authUrl and sets launched, so a later resume finishes the
 * activity instead of opening a second tab. The tab session carries a LogoutTabCallback bound to
 * this activity. onLogout starts this activity again, and ctx_onNewIntent finishes whichever
 * instance receives that intent.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.browser.customtabs.CustomTabsIntent

import citrix.android.app.Activity

/**
 * Custom tab based webview activity to logout an existing session
 *
 */
internal class CCTabDSAuthLogoutActivity: CCTabsLauncherBaseActivity(), LogoutCallback {

    /**
     * Set after the first launch so that the resume which follows the tab closing finishes the
     * activity rather than relaunching.
     */
    private var launched = false
    private var launchUrl: String? = null

    companion object {
        private const val extra_launch_url = "extra_launch_url"

        /**
         * NEW_TASK lets callers start this from a non-activity context.
         */
        fun createIntent(context: Context, launchUrl: String): Intent {
            return citrix.android.content.Intent.createObject(context, CCTabDSAuthLogoutActivity::class.java).apply {
                citrix.android.content.Intent.putExtra(this, extra_launch_url, launchUrl)
                citrix.android.content.Intent.setFlags(this, Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    /**
     * Launches the custom tab for logging out an existing session
     */
    private fun launchCustomTab(uri: Uri) {
        // A fresh session is created for each launch, with this activity passed as the
        // LogoutCallback.
        var customTabsIntent = CustomTabsIntent.Builder(customTabActivityHelper.newSession(LogoutTabCallback(this)))
            .setShowTitle(false)
            .build()

        // authUrl holds the custom tab package chosen by the base class, not a URL, and may be
        // null.
        customTabActivityHelper.launchWithPackage(authUrl, this, customTabsIntent, uri)
    }

    /**
     * Starts from the application context, which requires NEW_TASK; CLEAR_TOP asks the system to
     * reuse the existing instance of this activity.
     */
    override fun onLogout() {
        val i = citrix.android.content.Intent.createObject(Activity.getApplicationContext(this), CCTabDSAuthLogoutActivity::class.java)
        citrix.android.content.Intent.addFlags(i, Intent.FLAG_ACTIVITY_CLEAR_TOP)
        citrix.android.content.Intent.addFlags(i, Intent.FLAG_ACTIVITY_NEW_TASK)
        citrix.android.content.Context.startActivity(Activity.getApplicationContext(this), i)
    }

    override fun ctx_onCreate(savedInstanceState: Bundle?) {
        super.ctx_onCreate(savedInstanceState)
        launchUrl = citrix.android.content.Intent.getStringExtra(intent, extra_launch_url)
    }

    override fun ctx_onNewIntent(intent: Intent?) {
        super.ctx_onNewIntent(intent)
        finish()
    }

    override fun ctx_onResume() {
        super.ctx_onResume()
        // With no launch URL nothing is launched and launched stays false, so the same check runs
        // again on each resume.
        if (!launched) {
            if (launchUrl != null) {
                val uri = Uri.parse(launchUrl);
                launchCustomTab(uri);
                launched = true;
            }
        } else {
            finish()
        }
    }
}

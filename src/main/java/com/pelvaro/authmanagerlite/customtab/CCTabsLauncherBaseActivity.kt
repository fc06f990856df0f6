/*
 * Base activity that picks the custom tab package and ties the shared custom tab helper to the
 * activity lifecycle. ctx_onCreate stores the package in authUrl before subclass code runs,
 * because subclasses call super first. It then registers this activity as the helper's fallback,
 * and ctx_onDestroy clears that registration. ctx_onNewIntent replaces the current intent so later
 * reads of intent see the newest data.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Intent
import android.os.Bundle

import draleVel.androidx.appcompat.app.AppCompatActivity

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger

import org.koin.core.inject

open class CCTabsLauncherBaseActivity : AppCompatActivity(), CustomTabsConnectionListener, AMLKoinComponent {

    private val tag = "CCTabsLauncherBaseActivity"
    protected val customTabActivityHelper: CustomTabActivityHelper by inject()
    protected val logger: ILogger by inject()
    private val customTabsHelper: CustomTabsHelper by inject()

    /**
     * Named authUrl but holds the package returned by CustomTabsHelper. Only this class writes it,
     * and subclasses pass it to the helper's launch calls.
     */
    protected var authUrl: String? = null
        private set

    override fun ctx_onCreate(savedInstanceState: Bundle?) {
        super.ctx_onCreate(savedInstanceState)
        loadAuthUrl()
        customTabActivityHelper.setFallback(this)
    }

    override fun ctx_onDestroy() {
        super.ctx_onDestroy()
        customTabActivityHelper.setFallback(null)
    }

    override fun ctx_onNewIntent(intent: Intent?) {
        super.ctx_onNewIntent(intent)
        // Without this, intent would still return the starting intent after a redirect arrives.
        setIntent(intent)
    }

    override fun onCustomTabsConnected() {
        logger.logDebug(tag, " onCustomTabsConnected ")
    }

    override fun onCustomTabsDisconnected() {
        logger.logDebug(tag, " onCustomTabsDisconnected ")
    }

    /**
     * Loads the custom tab package used when launching custom tabs.
     */
    protected open fun loadAuthUrl() {
        authUrl = customTabsHelper.getCustomTabPackage(this)
    }
}

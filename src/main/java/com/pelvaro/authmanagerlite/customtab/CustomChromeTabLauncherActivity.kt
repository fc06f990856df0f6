/*
 * Runs one sign-in round trip in a custom tab or web view and publishes its outcome on EventBus.
 * The first start carries the auth URI, AuthType and store URL as extras. The first ctx_onResume
 * launches the tab and sets authStarted. The browser's redirect comes back through createIntent,
 * the base class makes it the current intent, and the next resume publishes a success event with
 * its data string, or a cancellation failure when it has no data. All state is saved across
 * recreation, and destroying the activity before a result publishes the cancellation.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.net.Uri
import android.os.Bundle

import androidx.browser.customtabs.CustomTabsIntent

import citrix.android.content.Intent

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.AuthEvents
import com.pelvaro.authmanagerlite.common.EventBus
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.data.model.AuthType

/** Launches the Custom tabs URl and verifies the fetched data */
internal class CustomChromeTabLauncherActivity : CCTabsLauncherBaseActivity(),
    CustomTabsConnectionListener, AMLKoinComponent {
    /**
     * All three are required; ctx_onCreate finishes the activity when any of them is still unset.
     */
    private lateinit var authType: AuthType
    private lateinit var authUri: Uri
    private lateinit var storeUrl: String

    /**
     * authStarted separates the launching resume from the returning one. authFinished keeps
     * ctx_onDestroy from publishing a second outcome.
     */
    private var authStarted = false
    private var authFinished = false
    private val tag = "CustomChromeTabLauncherActivity"
    private val authStartedKey = "authStarted"
    private val authFinishedKey = "authFinished"

    companion object {
        /**
         * CLEAR_TOP with SINGLE_TOP lets the redirect reach a running instance through
         * ctx_onNewIntent, so its saved flags and inputs are kept.
         */
        fun createIntent(context: Context, uri: Uri?): android.content.Intent {
            return Intent.createObject(context, CustomChromeTabLauncherActivity::class.java).apply {
                Intent.setData(this, uri)
                Intent.addFlags(
                    this,
                    android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
        }
    }

    /**
     * Both auth types report the same LoginCancelledByUser error; isDsAuth only chooses the event
     * type.
     */
    private fun deliverLoginResult(isDsAuth: Boolean) {
        //Post event to listener with cancelled user error
        val event = if (isDsAuth) {
            AuthEvents.DsAuthTokenFetchFailure(LoginCancelledByUser("Login cancelled by user..."))
        } else {
            AuthEvents.OidcCodeFetchFailure(LoginCancelledByUser("Login cancelled by user..."))
        }
        EventBus.publish(event)
    }

    /**
     * Launch custom tab for the auth uri
     */
    private fun launchAuthTab(uri: Uri) {
        val customTabsIntent = CustomTabsIntent.Builder(customTabActivityHelper.getOrCreateSession())
            .setShowTitle(false)
            .build()

        // The helper receives the tab package together with the auth type, store URL and
        // DefaultAuthCallback, and decides there whether a tab or a web view opens.
        customTabActivityHelper.launchCustomTabOrWebView(
            authUrl,
            this,
            customTabsIntent,
            uri,
            authType,
            DefaultAuthCallback(),
            storeUrl
        )
    }

    /**
     * Restore state in case activity is recreated when the bundle is non-null
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        // A null bundle leaves every field unchanged.
        savedInstanceState?.let { bundle ->
            authStarted = bundle.getBoolean(authStartedKey, false)
            authFinished = bundle.getBoolean(authFinishedKey, false)
            authUri = bundle.getParcelable("extra_auth_uri")
            authType = bundle.getSerializable("extra_auth_type") as AuthType
            storeUrl = bundle.getString("extra_store_url")
        }
    }

    override fun ctx_onCreate(savedInstanceState: Bundle?) {
        super.ctx_onCreate(savedInstanceState)

        // A missing extra leaves its lateinit field unset, which the check below catches.
        if (savedInstanceState == null) {
            if (Intent.hasExtra(intent, "extra_auth_uri")) {
                authUri = Intent.getParcelableExtra(intent, "extra_auth_uri")
            }

            if (Intent.hasExtra(intent, "extra_auth_type")) {
                authType = Intent.getSerializableExtra(intent, "extra_auth_type") as AuthType
            }

            if (Intent.hasExtra(intent, "extra_store_url")) {
                storeUrl = Intent.getStringExtra(intent, "extra_store_url")
            }
        } else {
            restoreState(savedInstanceState)
        }

        // Example: when authType is present but the store URL is missing, the activity finishes
        // here, and ctx_onDestroy still publishes a cancellation for that type.
        if (!::authType.isInitialized || !::storeUrl.isInitialized || !::authUri.isInitialized) {
            logger.logInfo(
                tag,
                "Unexpected error happened, closing activity"
            )
            finish()
        } else {
            logger.logDebug(tag, "!@ authType $authType")
        }
    }
    override fun ctx_onDestroy() {
        super.ctx_onDestroy()
        // Publishes a cancellation when the activity goes away before any result was read. After a
        // normal return authFinished is true, so nothing more is sent.
        if(authFinished.not() && ::authType.isInitialized){
            deliverLoginResult(isDsAuth = authType==AuthType.DSAUTH)
        }
    }

    override fun ctx_onResume() {
        super.ctx_onResume()

        // Every resume after the first counts as the return, whether it comes from the redirect or
        // from the user closing the tab.
        if (authStarted == false) {
            launchAuthTab(authUri)
            authStarted = true
        } else {
            // Set before finish() so that the following ctx_onDestroy adds no cancellation.
            authFinished = true
            val isDsAuth = authType == AuthType.DSAUTH
            // The data is non-null only once an intent with data has replaced the starting intent,
            // which is read here the same way.
            if (Intent.getData(intent) != null) {
                logger.logInfo(tag,"!@ Fetched data for $authType from webview/chrometabs publishing to listener...")
                if (isDsAuth) {
                    EventBus.publish(AuthEvents.DsAuthTokenFetchSuccess(Intent.getDataString(intent)))
                } else {
                    EventBus.publish(AuthEvents.OidcCodeFetchSuccess(Intent.getDataString(intent)))
                }
            } else {
                logger.logInfo(tag,"!@ Failed to fetch data for $authType from webview/chrometabs $authType")
                deliverLoginResult(isDsAuth = isDsAuth)
            }
            finish()
        }
    }

    /**
     * Writing all three lateinit fields expects ctx_onCreate to have found them all.
     */
    override fun ctx_onSaveInstanceState(outState: Bundle) {
        super.ctx_onSaveInstanceState(outState)
        outState.putBoolean(authStartedKey, authStarted)
        outState.putBoolean(authFinishedKey, authFinished)
        outState.putParcelable("extra_auth_uri", authUri)
        outState.putSerializable("extra_auth_type", authType)
        outState.putString("extra_store_url", storeUrl)
    }
}

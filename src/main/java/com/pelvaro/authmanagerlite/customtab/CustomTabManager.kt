package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import citrix.android.content.Intent
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.model.AuthType
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * This is a helper class to manage the connection to the Custom Tabs Service.
 */
class CustomTabManager : AMLKoinComponent, CustomTabConnectionCallback {
    private val logTag = "CustomTabActivityHelper"
    private val logger by inject<Logger2>()
    private var session: CustomTabsSession? = null
    private var client: CustomTabsClient? = null
    private var serviceConnection: CustomTabsServiceConnection? = null
    private var fallback: CustomTabsConnectionListener? = null
    protected val clientDependency by inject<IAMLClientDependency>(qualifier = named("amlClientDependencyWrapper"))

    /**
     * Creates a new session
     * @see CustomTabsClient.newSession
     *
     */
    fun newSession(customTabCallback: CustomTabsCallback): CustomTabsSession? {
        // Null until onCustomTabsConnected has stored a client.
        return client?.newSession(customTabCallback)
    }

    /**
     * @see CustomTabsConnectionListener.onCustomTabsConnected()
     *
     */
    override fun onCustomTabsConnected(client: CustomTabsClient?) {
        logger.logInfo(logTag, "!@ onServiceConnected...")
        this.client = client
        // Warms up before telling the listener, so the listener always sees a warmed client.
        this.client?.warmup(0)
        fallback?.onCustomTabsConnected()
    }

    /**
     * @param fallback a listener notified when the service connects or disconnects
     */
    fun setFallback(fallback: CustomTabsConnectionListener?) {
        this.fallback = fallback
    }

    /**
     * Binds the given context to the Custom Tabs Service.
     * @param context the context to be bound to the service
     */
    fun bindService(packageName: String?, context: Context) {
        // Binding is skipped once connected. A null packageName binds nothing.
        if (client != null) return
        packageName?.let {
            val connection = CustomTabConnectionHolder(this@CustomTabManager)
            serviceConnection = connection
            CustomTabsClient.bindCustomTabsService(context, packageName, connection)
        }
    }

    /**
     * Launch the given intent for given packageName.
     * @param packageName the package name for which the Custom tab to be opened
     * @param context Application context
     * @param customTabsIntent the intent to be launched to open Custom Tab
     * @param uri the uri for web resource
     */

    fun launchWithPackage(packageName: String?, context: Context, customTabsIntent: CustomTabsIntent, uri: Uri) {
        // Pinning the package makes the tab open in the chosen provider rather than any browser
        // that handles the URI.
        Intent.setPackage(customTabsIntent.intent, packageName)
        customTabsIntent.launchUrl(context, uri)
    }


    /**
     * Launch the given uri for  given packageName if not null, else fallback to webview
     * @param packageName the package name for which the Custom tab to be opened
     * @param context Application context
     * @param customTabsIntent the intent to be launched if packageName is not null
     * @param uri the uri for web resource
     * @param authType The OAuth2 Authentication Type
     * @param fallback The fallback to WebView Mechanism
     * @param storeUrl The storeUrl to identify the active stores
     */
    fun launchCustomTabOrWebView(packageName: String?, context: Context, customTabsIntent: CustomTabsIntent, uri: Uri, authType: AuthType, fallback: WebViewFallback?, storeUrl: String) {
         // A null package means no custom tab provider was chosen. With a null fallback nothing
         // opens, but the WebView event is still reported.
         if(packageName==null){
             logger.logInfo(logTag, "!@ package name is null, falling back to webview...")
              fallback?.openInWebView(context,uri,authType, storeUrl)
             clientDependency.onEvent(EventConstant.LOGIN_USING_WEBVIEW)
         }else{
             launchWithPackage(packageName,context,customTabsIntent,uri)
             clientDependency.onEvent(EventConstant.LOGIN_USING_CUSTOMTAB)
         }
    }

    /**
     * @return a CustomTabsSession. Null if the service is disconnected.
     */
    fun getOrCreateSession(): CustomTabsSession? {
        // A missing client also drops the cached session, so a session from a lost connection is
        // never returned. Otherwise one session with no callback is created lazily and reused.
        if (client == null) {
            session = null
        } else if (session == null) {
            session = client?.newSession(null)
        }
        return session
    }

    /**
     * Clearing client lets the next bindService bind again. Clearing session makes
     * getOrCreateSession return null until reconnected.
     */
    override fun onCustomTabsDisconnected() {
        client = null
        session = null
        fallback?.onCustomTabsDisconnected()
    }
}

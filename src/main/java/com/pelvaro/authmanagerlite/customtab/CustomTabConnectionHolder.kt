/*
 * Relays Custom Tabs service connect and disconnect events to a CustomTabConnectionCallback. It
 * holds the callback only weakly, so the connection never keeps it alive, and events are silently
 * dropped once the callback has been collected.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.ComponentName
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import java.lang.ref.WeakReference

internal class CustomTabConnectionHolder(connectionCallback: CustomTabConnectionCallback): CustomTabsServiceConnection() {
    private val mConnectionCallbackRef : WeakReference<CustomTabConnectionCallback> = WeakReference(connectionCallback)

    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        mConnectionCallbackRef.get()?.onCustomTabsConnected(client)
    }

    /**
     * Disconnects arrive through the plain ServiceConnection hook, and the component name is
     * ignored.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        mConnectionCallbackRef.get()?.onCustomTabsDisconnected()
    }
}

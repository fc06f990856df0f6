package com.pelvaro.authmanagerlite.customtab

import androidx.browser.customtabs.CustomTabsClient

internal interface CustomTabConnectionCallback {
    /**
     * Callback when a CustomTabsClient is connected
     * @param client a CustomTabsClient
     */
    fun onCustomTabsConnected(client: CustomTabsClient?)
    /**
     * Called when the service connection is lost.
     */
    fun onCustomTabsDisconnected()
}

package com.pelvaro.authmanagerlite.customtab

/**
 * Told when the custom tabs service connects or disconnects.
 */
interface CustomTabsConnectionListener {
    fun onCustomTabsConnected()
    fun onCustomTabsDisconnected()
}

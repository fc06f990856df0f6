package com.pelvaro.browser.mvpn

import android.app.Activity
import android.content.Context
import com.pelvaro.Log
import com.pelvaro.mvpn.ISessionExpiryHandler
import com.pelvaro.mvpn.TunnelInitializer

/**
 * Provides a class to handle the session expiry.
 */
object SessionExpiryHandler : ISessionExpiryHandler {

    /**
     * Handles the Session Expiry. Once the Session is expired, the following actions will happen:
     *
     *  * If the context that used to establish the tunnel is `Activity` : then tries to
     * establish the Tunnel again.
     *  * If the context that used to establish the tunnel isn't `Activity` : then notifies
     * the user about the tunnel expiry.
     *
     * @param tunnelInitializer - The Tunnel Initializer which provides utility to establish VPN tunnel
     * @param context     - The context that is used to establish the tunnel
     */
    override fun onSessionExpired(tunnelInitializer: TunnelInitializer, context: Context) {
        // Only an Activity context can retry the tunnel directly. Otherwise a notification is
        // posted, and tapping it opens TunnelExpiryActivity, which retries the tunnel.
        val isActivityContext = context is Activity
        Log.d(TunnelConstant.TAG, "SessionExpiryHandler : Session expired while establishing tunnel")
        if (isActivityContext) {
            tunnelInitializer.tunnel()
        } else {
            // Notify the user about session expiry
            TunnelNotificationUtility.notifyTunnelExpiry(context)
        }
    }
}

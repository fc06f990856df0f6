package com.pelvaro.mvpn

import android.content.Context

/**
 * Handles expiry of the tunnel session.
 */
interface ISessionExpiryHandler {
    /**
     * Called when the tunnel session has expired.
     */
    fun onSessionExpired(tunnelInitializer: TunnelInitializer, context: Context)
}

/*
 * Screen opened from the tunnel expiry notification that retries the VPN tunnel and then closes
 * itself. On create it shows its layout and, if TunnelUtility allows tunnelling, asks its
 * TunnelInitializer to tunnel. The initializer reports back through the three callbacks, and each
 * of them finishes the activity, so it never stays open after one attempt.
 */
package com.pelvaro.browser.mvpn

import android.os.Bundle
import com.pelvaro.Log
import com.pelvaro.browser.BaseActivity
import com.pelvaro.browser.R
import com.pelvaro.browser.mvpn.TunnelConstant.TAG
import com.pelvaro.mvpn.TunnelInitializer
import com.pelvaro.mvpn.TunnelUtility

class TunnelExpiryActivity : BaseActivity(), TunnelInitializer.Callback {
    private val mTunnelInitializer = TunnelInitializer(this, this)

    override fun ctx_onCreate(savedInstanceState: Bundle?) {
        super.ctx_onCreate(savedInstanceState)
        setContentView(R.layout.tunnelexpirydialog)
        Log.d(TAG, "Starting: TunnelExpiryActivity")

        // Start the tunneling if the app is ready to establish the tunnel
        if (TunnelUtility.canTunnel(this)) {
            // The outcome arrives later through onTunnelEstablished, onFailure or
            // onSessionExpired.
            mTunnelInitializer.tunnel()
        } else {
            // Close the activity.
            finish()
        }
    }

    override fun onTunnelEstablished() {
        Log.d(TAG, "TunnelExpiryActivity : Tunnel is successfully established")
        finish()
    }

    override fun onFailure() {
        Log.d(TAG, "TunnelExpiryActivity : Tunnel couldn't be established")
        finish()
    }

    /**
     * A second expiry during this retry posts the notification again instead of retrying here.
     */
    override fun onSessionExpired() {
        Log.d(TAG, "TunnelExpiryActivity : Session expired while establishing tunnel")
        TunnelNotificationUtility.notifyTunnelExpiry(this)
        finish()
    }
}

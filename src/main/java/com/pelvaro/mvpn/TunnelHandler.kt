/*
 * Turns tunnel-start response messages into a three-value result code and hands it to an optional
 * callback. handleMessage maps msg.what through ResponseStatusCode.fromId, logs the outcome, and
 * sends the callback a new Message whose what is SUCCESS, FAILED or SESSION_EXPIRED. The incoming
 * message itself is not forwarded, so the what field is all the callback receives.
 */
package com.pelvaro.mvpn

import android.os.Handler
import android.os.Message

import com.pelvaro.Log
import com.pelvaro.mvpn.api.ResponseStatusCode

/**
 * The no-argument Handler constructor binds to the Looper of the creating thread;
 * TunnelInitializer creates this handler on the main thread.
 */
class TunnelHandler(private val mCallback: Handler.Callback?) : Handler() {

    override fun handleMessage(msg: Message) {
        val code = ResponseStatusCode.fromId(msg.what)
        val message = Message()
        Log.i("MVPN-SecureApps", "In handle message")
        var result: Int
        when(code) {
            ResponseStatusCode.START_TUNNEL_SUCCESS -> {
                Log.i(
                    "MVPN-SecureApps",
                    "TunnelHandler.handleMessage(), Tunnel started successfully!!!"
                )
                result = SUCCESS
            }
            ResponseStatusCode.START_TUNNEL_FAILED -> {
                result = FAILED
                Log.e("MVPN-SecureApps", "TunnelHandler.handleMessage(), Failed to start tunnel!!!")
            }
            // An already running tunnel is reported as SUCCESS, so callers treat it the same as a
            // fresh start.
            ResponseStatusCode.TUNNEL_ALREADY_RUNNING -> {
                Log.i(
                    "MVPN-SecureApps",
                    "TunnelHandler.handleMessage(), Tunnel is already running."
                )
                result = SUCCESS
            }
            ResponseStatusCode.SESSION_EXPIRED -> {
                Log.i("MVPN-SecureApps", "TunnelHandler.handleMessage(), Session Expired!!!")
                // Kept apart from FAILED so TunnelInitializer can call onSessionExpired instead of
                // onFailure.
                result = SESSION_EXPIRED
            }
            ResponseStatusCode.FOUND_LEGACY_MODE -> {
                result = FAILED
                Log.e(
                    "MVPN-SecureApps",
                    "TunnelHandler.handleMessage(), Cannot start tunnel for Legacy ManagementMode!!!"
                )
            }
            ResponseStatusCode.FOUND_NON_WEBSSO_MODE -> {
                result = FAILED
                Log.e(
                    "MVPN-SecureApps",
                    "TunnelHandler.handleMessage(), Cannot start tunnel for NetworkAccess mode other than Tunneled - Web SSO!!!"
                )
            }
            ResponseStatusCode.FOUND_NON_MANAGED_APP -> {
                result = FAILED
                Log.i(
                    "MVPN-SecureApps",
                    "TunnelHandler.handleMessage(), Could not retrieve policies!!! \n This could be because of the following reasons: \n\t 1. SecureHub is not installed.\n\t 2. SecureHub enrollment is not completed.\n\t 3. App is not managed through CEM."
                )
            }
            ResponseStatusCode.NO_NETWORK_CONNECTION -> {
                result = FAILED
                Log.e(
                    "MVPN-SecureApps",
                    "TunnelHandler.handleMessage(), Failed to start tunnel. No Network!!!"
                )
            }
            else -> {
                // Any code not matched above is reported as FAILED.
                result = FAILED
                Log.e(
                    "MVPN-SecureApps",
                    "TunnelHandler.handleMessage(), Unknown responseStatusCode : $code"
                )
            }
        }

        message.what = result
        // With a null callback the result is computed and logged, then discarded; the callback's
        // boolean return is ignored.
        mCallback?.handleMessage(message)
    }

    companion object {
        /**
         * Values carried in Message.what; TunnelInitializer compares against these exact
         * constants.
         */
        const val FAILED = -1
        const val SUCCESS = 0
        const val SESSION_EXPIRED = 1
    }
}

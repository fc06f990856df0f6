package com.pelvaro.browser.mvpn

import android.content.Context
import com.pelvaro.Log
import com.pelvaro.mvpn.SessionExpiryInitializer

/**
 * Provides a class to initiate the Mobile Vpn SDK. <br></br>
 * Also, it sets the Session Expiry Handler.
 */
object MvpnInitializer {

    /**
     * init the Mobile Vpn SDK.
     *
     * @param context - The android App context
     */
    @JvmStatic
    fun initialize(context: Context) {
        // Logging is set up before the handler is registered, because the handler logs when it
        // runs.
        Log.initialize(context)
        SessionExpiryInitializer.init(SessionExpiryHandler)
    }
}

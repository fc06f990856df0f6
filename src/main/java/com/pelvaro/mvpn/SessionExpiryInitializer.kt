/*
 * Holds one process-wide session expiry handler: only the first init call stores it, and every
 * later call is ignored.
 */
package com.pelvaro.mvpn

import kotlin.jvm.JvmStatic

/***
 * Sets the sessionExpiryHandler object
 *
 */
object SessionExpiryInitializer {

    @JvmStatic
    var sessionExpiryHandler: ISessionExpiryHandler? = null
        private set

    @JvmStatic
    @Synchronized
    fun init(sessionExpiryObject: ISessionExpiryHandler) {
        if(sessionExpiryHandler == null)
            sessionExpiryHandler = sessionExpiryObject
    }
}

/*
 * Implements Logger2 by passing each tag and message straight to android.util.Log at info, warning
 * or debug level.
 */
package com.pelvaro.authmanagerlite.common

import android.util.Log
import com.pelvaro.authmanagerlite.common.contracts.Logger2

/**
 * The auth manager's logger: writes to logcat.
 */
class LogcatLogger : Logger2 {
    override fun logInfo(tag: String, message: String) {
        Log.i(tag, message)
    }

    override fun logWarning(tag: String, message: String) {
        Log.w(tag, message)
    }

    override fun logDebug(tag: String, message: String) {
        Log.d(tag, message)
    }
}

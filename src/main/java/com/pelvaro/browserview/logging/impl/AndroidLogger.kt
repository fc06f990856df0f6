/*
 * Passes each debug and warning message, with its tag, straight to the Android log's d and w
 * calls, without any filtering of its own.
 */
package com.pelvaro.browserview.logging.impl

import android.util.Log
import com.pelvaro.browserview.logging.Logger2

/**
 * Logger2 over the Android log.
 */
class AndroidLogger : Logger2 {
    override fun logDebug(tag: String, message: String) {
        Log.d(tag, message)
    }

    override fun logWarning(tag: String, message: String) {
        Log.w(tag, message)
    }
}

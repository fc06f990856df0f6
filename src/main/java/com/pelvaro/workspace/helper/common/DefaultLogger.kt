/*
 * Implements ILogger by passing each tag and message straight to the matching android.util.Log
 * level: debug, info or error.
 */
package com.pelvaro.workspace.helper.common

import android.util.Log

/**
 * Writes to the Android log.
 */
class DefaultLogger : ILogger {
    override fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    override fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    override fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}

/*
 * Finds the name of the process this code runs in by matching its own pid against the running app
 * processes that ActivityManager reports, and returns an empty string when no match is found or
 * any exception occurs.
 */
package com.pelvaro.authmanagerlite.sso

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object ProcessNameHelper {

    /**
     * Returns the current running process name
     */
    fun findCurrentProcessName(context: Context): String {
        try {
            val pid = Process.myPid()
            val manager = context.getSystemService("activity") as? ActivityManager
            if (manager != null) {
                for (processInfo in manager.runningAppProcesses) {
                    if (processInfo.pid == pid) {
                        return processInfo.processName
                    }
                }
            }

        } catch (ignored: Exception) {
        }

        // Callers must treat an empty string as "unknown" rather than as a real process name.
        return ""
    }

}

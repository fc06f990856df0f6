/*
 * Routes hook-layer messages to the app's Log at debug or error level, reaching logcat and, after
 * Log.initialize, the log file.
 */
package com.pelvaro.APIContainment.aspects;

import com.pelvaro.Log;

/**
 * The log of the hook layer.
 */
public final class MdxLog {
    private MdxLog() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}

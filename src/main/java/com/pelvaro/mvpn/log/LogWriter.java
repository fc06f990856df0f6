/*
 * Sends the tunnel's log lines to android.util.Log through one shared instance, mapping each level
 * to the matching Android priority.
 */
package com.pelvaro.mvpn.log;

import android.util.Log;

/**
 * Log output of the tunnel's session handling (tag, message), written to the Android log.
 */
public final class LogWriter {

    private static final LogWriter instance = new LogWriter();

    private LogWriter() {
    }

    public static LogWriter getInstance() {
        return instance;
    }

    /**
     * Critical has no Android priority of its own, so it goes out at error level with a "CRITICAL:
     * " prefix to set it apart from plain errors.
     */
    public void critical(String tag, String message) {
        Log.e(tag, "CRITICAL: " + message);
    }

    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    public void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }
}

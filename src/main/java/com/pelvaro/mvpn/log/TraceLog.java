package com.pelvaro.mvpn.log;

import android.util.Log;

/**
 * Trace output of the local proxy (tag, message), written to the Android log.
 */
public final class TraceLog {

    /** The single trace writer. */
    public static final TraceLog logger = new TraceLog();

    private TraceLog() {
    }

    public void debug5(String tag, String message) {
        Log.d(tag, message);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public void error(String tag, String message) {
        Log.e(tag, message);
    }
}

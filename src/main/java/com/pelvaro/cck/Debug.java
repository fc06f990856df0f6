package com.pelvaro.cck;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Log output of the crypto kit. Debug lines (logd, youCalled) are written only while traces are
 * enabled (see {@link CCK#enableTraces(boolean)}); warnings and errors always.
 */
public final class Debug {

    private static final String TAG = "CCK";

    private Debug() {
    }

    /** Formats with the arguments, if any; a format that does not fit its arguments is logged as is. */
    private static String format(String fmt, Object... args) {
        if (fmt == null || args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(Locale.US, fmt, args);
        } catch (IllegalFormatException e) {
            return fmt + " " + Arrays.toString(args);
        }
    }

    public static void logd(String fmt, Object... args) {
        if (CCK.isDebugEnabled()) {
            Log.d(TAG, format(fmt, args));
        }
    }

    public static void logw(String fmt, Object... args) {
        Log.w(TAG, format(fmt, args));
    }

    public static void logw(int instanceId, String fmt, Object[] args) {
        Log.w(TAG, "[" + instanceId + "] " + format(fmt, args));
    }

    public static void logw(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }

    public static void loge(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }

    /** Traces a call into the instance with the given id. */
    public static void youCalled(int instanceId, String fmt, Object... args) {
        if (CCK.isDebugEnabled()) {
            Log.d(TAG, "[" + instanceId + "] " + format(fmt, args));
        }
    }
}

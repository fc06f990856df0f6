/*
 * Maps named levels onto android.util.Log: Critical to error, Warning to warn, Info to info, Debug
 * and Debug1 to debug, and Debug8 and Debug10 to verbose; callers share one instance from
 * getPlugin.
 */
package com.pelvaro.mdx.plugins;

import android.util.Log;

/**
 * The MDX layer's log: levels Critical to Debug10 on android.util.Log.
 */
public class Logging {

    private static final Logging plugin = new Logging();

    public static Logging getPlugin() {
        return plugin;
    }

    public void Critical(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void Warning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public void Info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void Debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void Debug1(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Works like the two-argument Debug1, and also logs the throwable's stack trace.
     */
    public void Debug1(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    /**
     * Debug8 and Debug10 both log at verbose, so a log filter cannot tell them apart.
     */
    public void Debug8(String tag, String msg) {
        Log.v(tag, msg);
    }

    public void Debug10(String tag, String msg) {
        Log.v(tag, msg);
    }
}

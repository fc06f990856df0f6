package com.pelvaro.sdk.appcore.model;

import android.util.Pair;

/**
 * Process-wide state of the managed-app SDK: whether a MAM client manages the app, and the user
 * agent to use for the app's traffic (first: the agent text to replace, null for any; second: the
 * replacement).
 */
public class MdxWorx {

    private static volatile boolean managed;
    private static volatile Pair<String, String> userAgent;

    public static boolean isManaged() {
        return managed;
    }

    public static void setManaged(boolean isManaged) {
        managed = isManaged;
    }

    public static Pair<String, String> getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String match, String replacement) {
        userAgent = new Pair<String, String>(match, replacement);
    }
}

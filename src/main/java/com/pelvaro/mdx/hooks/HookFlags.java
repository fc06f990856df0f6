package com.pelvaro.mdx.hooks;

/**
 * Process-wide switches the wrappers read on each intercepted call.
 */
public final class HookFlags {
    /** When set, getApplicationContext of a wrapper answers this object instead of the real one. */
    public static volatile Object cachedProxy;
    /** When true, intents are started without asking the dispatcher. */
    public static volatile boolean disabled;

    private HookFlags() {
    }
}

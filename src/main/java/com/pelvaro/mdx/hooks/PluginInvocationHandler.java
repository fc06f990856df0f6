package com.pelvaro.mdx.hooks;

/**
 * A plugin handler asked in phases around the intercepted call.
 */
public interface PluginInvocationHandler extends PluginHandler {
    enum Phase {
        BEFORE,
        AFTER
    }
}

package com.pelvaro.mdx.hooks;

/**
 * Sees the intents a wrapper is about to start (one Intent or an Intent[]) together with the
 * object starting them. Returns null to let the start go ahead unchanged, or an
 * PluginHandler.InvocationResult: proceed true starts the original intents; proceed false starts
 * the intents in result instead, or nothing when result is null.
 */
public interface HookDispatcher {
    Object dispatch(Object intents, Object target);
}

package com.pelvaro.mdx.hooks;

import java.lang.reflect.Method;

/**
 * A plugin's handler for the intercepted calls of a wrapper.
 */
public interface PluginHandler {
    /**
     * Called in the BEFORE phase with prior null: null lets the call run unchanged, else the
     * answer says whether to proceed (with replaced args when args is set) and whether to call
     * again AFTER. Called in the AFTER phase with the result so far; its answer's result is
     * returned to the caller.
     */
    Object invoke(PluginInvocationHandler.Phase phase, Object target, Method method, Object[] args,
            InvocationResult prior);

    /**
     * A handler's answer for one call.
     */
    class InvocationResult {
        public Object result;
        public boolean proceed;
        public boolean callAfter;
        public Object[] args;
        public Throwable error;
    }
}

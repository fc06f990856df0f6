package com.pelvaro.APIContainment.aspects;

import android.content.Intent;

import com.pelvaro.mdx.hooks.HookDispatcher;

/**
 * The aspect around startActivity/startActivities of the wrappers: hands the intents to the
 * registered HookDispatcher and records in the log each intent started.
 */
public final class IntentAspect {
    private static final IntentAspect INSTANCE = new IntentAspect();
    private static volatile HookDispatcher dispatcher;

    private IntentAspect() {
    }

    public static IntentAspect aspect() {
        return INSTANCE;
    }

    /**
     * The dispatcher the intents go to, or null when none is registered.
     */
    public static HookDispatcher dispatcher() {
        return dispatcher;
    }

    /**
     * Registers the dispatcher for every wrapper's startActivity/startActivities; null removes it.
     */
    public static void setDispatcher(HookDispatcher hookDispatcher) {
        dispatcher = hookDispatcher;
    }

    /**
     * Records an intent about to be started.
     */
    public static void track(Intent intent) {
        MdxLog.debug("MDX-IntentAspect", "starting " + intent);
    }

    /**
     * Per-thread depth of the intent advice: while it is above zero the thread is inside the
     * advice, and a nested start goes straight to the framework.
     */
    public static final class Reentrancy {
        private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

        private Reentrancy() {
        }

        public static void inc() {
            DEPTH.get()[0]++;
        }

        public static void dec() {
            DEPTH.get()[0]--;
        }

        public static boolean isValid() {
            return DEPTH.get()[0] > 0;
        }
    }
}

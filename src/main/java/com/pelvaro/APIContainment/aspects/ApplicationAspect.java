package com.pelvaro.APIContainment.aspects;

/**
 * The aspect around getApplicationContext of the wrappers; the wrapper's advice reads
 * HookFlags.cachedProxy itself.
 */
public final class ApplicationAspect {
    private static final ApplicationAspect INSTANCE = new ApplicationAspect();

    private ApplicationAspect() {
    }

    public static ApplicationAspect aspect() {
        return INSTANCE;
    }
}

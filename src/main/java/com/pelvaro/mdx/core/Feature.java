package com.pelvaro.mdx.core;

/**
 * A feature flag: its name and whether it is on.
 */
public abstract class Feature {

    public abstract String getName();

    public abstract boolean isEnabled();
}

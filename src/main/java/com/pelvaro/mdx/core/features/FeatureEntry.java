/*
 * Mutable Feature holding a name and an enabled flag, filled in through its setters by
 * FeatureCache.listFeatures.
 */
package com.pelvaro.mdx.core.features;

import com.pelvaro.mdx.core.Feature;

public class FeatureEntry extends Feature {

    private String name;
    private boolean enabled;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

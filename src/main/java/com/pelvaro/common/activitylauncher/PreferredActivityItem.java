/*
 * Pairs an intent filter with the component chosen for it; two items are equal only when both
 * their filter and their component are equal.
 */
package com.pelvaro.common.activitylauncher;

import android.content.ComponentName;

/**
 * An "always open with" choice: the activity chosen for intents matching the filter.
 */
public class PreferredActivityItem {
    private final CtxIntentFilter mFilter;
    private final ComponentName mComponent;

    public PreferredActivityItem(CtxIntentFilter filter, ComponentName component) {
        mFilter = filter;
        mComponent = component;
    }

    public CtxIntentFilter getFilter() {
        return mFilter;
    }

    public ComponentName getComponent() {
        return mComponent;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PreferredActivityItem)) {
            return false;
        }
        PreferredActivityItem other = (PreferredActivityItem) o;
        return mFilter.equals(other.mFilter) && mComponent.equals(other.mComponent);
    }

    @Override
    public int hashCode() {
        // Hashes the component alone, which stays consistent with equals: items with the same
        // component but different filters share a bucket and are told apart by equals.
        return mComponent.hashCode();
    }
}

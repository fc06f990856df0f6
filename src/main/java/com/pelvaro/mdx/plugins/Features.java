/*
 * Builds a new map from each feature's name to "ENABLED" or "DISABLED" on every call, reading a
 * FeatureCache created for that call; callers share the single instance that getPlugin returns.
 */
package com.pelvaro.mdx.plugins;

import android.content.Context;

import com.pelvaro.mdx.core.Feature;
import com.pelvaro.mdx.core.features.FeatureCache;

import java.util.HashMap;

/**
 * The MDX feature flags: name to "ENABLED" or "DISABLED", from the feature cache.
 */
public class Features {

    private static final Features plugin = new Features();

    public static Features getPlugin() {
        return plugin;
    }

    public HashMap<String, String> getFeatureFlags(Context context) {
        HashMap<String, String> flags = new HashMap<String, String>();
        // A name listed twice keeps the state of its last entry, because put overwrites the
        // earlier one.
        for (Feature feature : new FeatureCache(context).listFeatures(context)) {
            flags.put(feature.getName(), feature.isEnabled() ? "ENABLED" : "DISABLED");
        }
        return flags;
    }
}

package com.pelvaro.mdx.core;

import android.content.Context;

import java.util.List;

/**
 * Where the feature flags come from.
 */
public abstract class FeatureSource {

    public abstract List<Feature> listFeatures(Context context);
}

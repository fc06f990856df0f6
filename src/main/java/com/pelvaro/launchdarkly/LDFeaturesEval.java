package com.pelvaro.launchdarkly;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The flags of one LaunchDarkly evaluation, in the order the service sent them.
 */
public class LDFeaturesEval {

    private final Map<String, LDFeature> features = new LinkedHashMap<>();

    void add(LDFeature feature) {
        features.put(feature.getName(), feature);
    }

    /**
     * A copy: callers may remove features while going through it.
     */
    public List<LDFeature> getFeatureList() {
        return new ArrayList<>(features.values());
    }

    public void remove(String name) {
        features.remove(name);
    }
}

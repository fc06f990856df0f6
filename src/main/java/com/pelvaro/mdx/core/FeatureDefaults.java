package com.pelvaro.mdx.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The feature flags in force before any were fetched: name to "ENABLED" or "DISABLED".
 */
public class FeatureDefaults {

    public static Map<String, String> getAll() {
        Map<String, String> defaults = new HashMap<String, String>();
        // end-point data protection (see Encryption.edpCheckCompliance)
        defaults.put("EDP", "ENABLED");
        return defaults;
    }
}

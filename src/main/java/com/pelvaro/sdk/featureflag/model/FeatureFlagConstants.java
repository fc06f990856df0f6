/*
 * Defines two flag keys, both defaulting to false, and fills the default map once in the static
 * block. The getters return the stored map and its keySet view themselves, so a key added to the
 * map also shows up in the set and in the BaseFeatures fallback.
 */
package com.pelvaro.sdk.featureflag.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FeatureFlagConstants {

    public static final String ENABLE_CERTIFICATE_REVOKE = "mitm.certificate.enable";
    public static final String ANDROID_MAMSDK_MITM_NATIVE_HTTP =
            "android.mamsdk.mitm.native_http";
    private static final Map<String, Boolean> featureFlagDefaultValueMap = new HashMap<>();
    private static final Set<String> featureFlagsSet;

    static {
        featureFlagDefaultValueMap.put(ANDROID_MAMSDK_MITM_NATIVE_HTTP, false);
        featureFlagDefaultValueMap.put(ENABLE_CERTIFICATE_REVOKE, false);
        featureFlagsSet = featureFlagDefaultValueMap.keySet();
    }

    private FeatureFlagConstants() {
    }

    public static Map<String, Boolean> getFeatureFlagDefaultValueMap() {
        return featureFlagDefaultValueMap;
    }

    public static Set<String> getFeatureFlagsSet() {
        return featureFlagsSet;
    }
}

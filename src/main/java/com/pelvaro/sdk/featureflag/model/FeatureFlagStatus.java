package com.pelvaro.sdk.featureflag.model;

/**
 * A flag's state; UNDEFINED when the flag has no value.
 */
public enum FeatureFlagStatus {
    ENABLED,
    DISABLED,
    UNDEFINED;

    public static FeatureFlagStatus fromBoolean(Boolean value) {
        if (value == null) {
            return UNDEFINED;
        }
        return value ? ENABLED : DISABLED;
    }
}

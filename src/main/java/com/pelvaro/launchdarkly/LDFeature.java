package com.pelvaro.launchdarkly;

/**
 * One evaluated LaunchDarkly flag: its key and its value (Boolean, number, String or JSON).
 */
public class LDFeature {

    private final String name;
    private final Object value;

    public LDFeature(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}

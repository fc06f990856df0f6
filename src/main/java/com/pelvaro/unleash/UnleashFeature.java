package com.pelvaro.unleash;

import com.fasterxml.jackson.annotation.JsonProperty;

/*
 * This class represents individual feature toggles present in the entire feature data.
 */
public class UnleashFeature {

    @JsonProperty("name")
    private String name;
    /**
     * Boxed so an absent "enabled" stays null; filterFeatures drops such toggles.
     */
    @JsonProperty("enabled")
    private Boolean enabled;
    @JsonProperty("variant")
    private Variant variant;
    /**
     * The JSON key is snake_case, unlike the field name.
     */
    @JsonProperty("impression_data")
    private Boolean impressionData;

    /**
     * Get name.
     *
     * @return Returns the value of name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set name.
     *
     * @param name Value of name to be set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get enabled.
     *
     * @return Value of enabled.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    /**
     * set enabled to value passed.
     *
     * @param enabled Value of enabled to be set.
     */
    public void setEnabled(boolean enabled) {
        // Takes a primitive, so this setter can never store null.
        this.enabled = enabled;
    }

    /**
     * Get variant.
     *
     * @return Returns the value of variant.
     */
    public Variant getVariant() {
        return variant;
    }

    /**
     * Set variant.
     *
     * @param variant Value of variant to be set.
     */
    public void setVariant(Variant variant) {
        this.variant = variant;
    }

    /**
     * Get impressionData.
     *
     * @return Value of impressionData.
     */
    public Boolean isImpressionData() {
        return impressionData;
    }

    /**
     * Set impressionData.
     *
     * @param impressionData Value of impressionData to be set.
     */
    public void setImpressionData(boolean impressionData) {
        this.impressionData = impressionData;
    }
}

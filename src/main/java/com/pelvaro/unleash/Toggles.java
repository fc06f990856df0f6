package com.pelvaro.unleash;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/*
 * This class represents the entire feature toggle data which is received from the Unleash service.
 */
public class Toggles {

    /**
     * Null when the JSON has no "toggles" field.
     */
    @JsonProperty("toggles")
    private List<UnleashFeature> toggles;

    /**
     * Get toggles.
     *
     * @return Returns the value of toggles.
     */
    public List<UnleashFeature> getToggles() {
        return toggles;
    }

    /**
     * Set toggles.
     *
     * @param uToggles Value of toggles to be set.
     */
    public void setToggles(List<UnleashFeature> uToggles) {
        this.toggles = uToggles;
    }
}

/*
 * Gson-mapped upload body whose SerializedName annotations set the JSON keys user_id,
 * user_properties, client_id and events. user_properties maps a property name to a nested string
 * map, and each Event holds a name and a flat map of string params. Fields are filled through
 * setters; clientId and userId have no getters.
 */
package com.pelvaro.sdk.analytics.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class UploadPayload {

    @SerializedName("user_id")
    private String userId;

    @SerializedName("user_properties")
    private Map<String, Map<String, String>> userProperties;

    @SerializedName("client_id")
    private String clientId;

    @SerializedName("events")
    private List<Event> events;

    public List<Event> getEvents() {
        return events;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public void setUserProperties(Map<String, Map<String, String>> userProperties) {
        this.userProperties = userProperties;
    }

    public Map<String, Map<String, String>> getUserProperties() {
        return userProperties;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Non-static inner class, so creating one needs an enclosing instance, e.g. payload.new
     * Event().
     */
    public class Event {
        @SerializedName("name")
        private String name;

        @SerializedName("params")
        private Map<String, String> params;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }

        public Map<String, String> getParams() {
            return this.params;
        }
    }
}

package com.pelvaro.unleash;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class to serialize and deserialize unleash objects depending on the use case.
 * Saves the feature map as JSON object
 * Converts the saved JSON object to feature map
 */

public class UnleashJsonWrapper implements ExtJsonObject.IObjectWriter, ExtJsonObject.IObjectCreator<JSONObject> {

    /**
     * Null in instances built by buildCreator; only writers built with a map can call
     * toJSONObject.
     */
    private Map<String, Boolean> featureMap;

    public UnleashJsonWrapper(Map<String, Boolean> featureMap) {
        this.featureMap = featureMap;
    }

    public UnleashJsonWrapper() {
        super();
    }

    public static UnleashJsonWrapper buildWriter(Map<String, Boolean> featureMap) {
        return new UnleashJsonWrapper(featureMap);
    }

    public static UnleashJsonWrapper buildCreator() {
        return new UnleashJsonWrapper();
    }

    @Override
    public JSONObject create(byte[] bytes) throws JSONException, IOException {
        // Decodes with the platform default charset, which is UTF-8 on Android.
        return new JSONObject(new String(bytes));
    }

    @Override
    public JSONObject toJSONObject() {
        // Each feature name becomes a key with a JSON true or false value.
        return new JSONObject(featureMap);
    }
}

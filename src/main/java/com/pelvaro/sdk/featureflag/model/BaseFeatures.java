/*
 * Holds a flag expiry time and a map from flag key to Boolean, either passed in directly or parsed
 * from a JSON string. The string constructor reads the same two keys, expiryTime and
 * featureFlagsStatusMap, that toJSONObject writes. Lookups convert each Boolean to a
 * FeatureFlagStatus and fall back to the FeatureFlagConstants defaults when the map is null.
 * Subclasses decide where save stores the JSON.
 */
package com.pelvaro.sdk.featureflag.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFeatures implements ExtJsonObject.IObjectWriter {

    private static final Logger logger = Logger.getLogger("BaseFeatures");

    long expiryTime;
    Map<String, Boolean> featureFlagsStatusMap;

    public BaseFeatures(long expiryTime, Map<String, Boolean> featureFlagsStatusMap) {
        this.expiryTime = expiryTime;
        this.featureFlagsStatusMap = featureFlagsStatusMap;
    }

    public BaseFeatures(String string) throws JSONException {
        ExtJsonObject extJsonObject = new ExtJsonObject(string);
        // ExtJsonObject is a JSONObject, so a missing expiryTime reads as 0.
        expiryTime = extJsonObject.optLong("expiryTime");
        featureFlagsStatusMap = extJsonObject.optHashMapStringBoolean("featureFlagsStatusMap");
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public Map<String, FeatureFlagStatus> getFFStatusMap() {
        // A new map is filled on each call, so callers can change it without touching
        // featureFlagsStatusMap.
        Map<String, FeatureFlagStatus> map = new HashMap<>();

        if (featureFlagsStatusMap == null) {
            logger.warning("FeaturesV2 is available, but no flags, return default map.");
            Map<String, Boolean> defaultMap = FeatureFlagConstants.getFeatureFlagDefaultValueMap();
            defaultMap.forEach((k, v) -> map.put(k, FeatureFlagStatus.fromBoolean(v)));
        } else {
            featureFlagsStatusMap.forEach((k, v) -> map.put(k, FeatureFlagStatus.fromBoolean(v)));
        }
        return map;
    }
    public FeatureFlagStatus getFeatureFlag(String key) {
        Map<String, Boolean> usedMap = featureFlagsStatusMap;
        // The defaults replace the map only when the whole map is null; a key absent from a
        // non-null map passes null to fromBoolean.
        if (featureFlagsStatusMap == null) {
            usedMap = FeatureFlagConstants.getFeatureFlagDefaultValueMap();
            logger.warning("FeaturesV2 is available, but no flags, return default value {"
                    + key + " : " + usedMap.get(key) + "}");
        }
        return FeatureFlagStatus.fromBoolean(usedMap.get(key));
    }

    public abstract boolean save(Context context);

    @Override
    public JSONObject toJSONObject() throws JSONException {
        ExtJsonObject extJsonObject = new ExtJsonObject();
        extJsonObject.put("expiryTime", expiryTime);
        extJsonObject.putHashMapStringBoolean("featureFlagsStatusMap", featureFlagsStatusMap);
        return extJsonObject;
    }
}

/*
 * Same storage pattern as FeaturesV2Features, but under the name LDFeatures, so the two flag sets
 * are kept as separate entries.
 */
package com.pelvaro.sdk.featureflag.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.Map;

import org.json.JSONException;

public class LDFeatures extends BaseFeatures {

    /**
     * Decodes stored bytes with the platform default charset before parsing, so the bytes must
     * hold the JSON text that save writes through toJSONObject.
     */
    public static final ExtJsonObject.IObjectCreator<LDFeatures> CREATOR =
            bytes -> new LDFeatures(new String(bytes));

    public LDFeatures(long expiryTime,
            Map<String, Boolean> featureFlagsStatusMap) {
        super(expiryTime, featureFlagsStatusMap);
    }

    public LDFeatures(String string) throws JSONException {
        super(string);
    }

    public static LDFeatures load(Context context) {
        return SecureStorageAPI.getInstance()
                .getJsonObject(context, CREATOR, "LDFeatures", 0);
    }

    @Override
    public boolean save(Context context) {
        return SecureStorageAPI.getInstance()
                .putJsonObject(context, "LDFeatures", this, 0);
    }
}

/*
 * Stores and loads flags in SecureStorageAPI under the name FeaturesV2Features, reusing the
 * BaseFeatures JSON form.
 */
package com.pelvaro.sdk.featureflag.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.Map;

import org.json.JSONException;

public class FeaturesV2Features extends BaseFeatures {

    /**
     * Rebuilds an instance from stored bytes by turning them into a String with the platform
     * default charset and parsing that through the BaseFeatures string constructor; load hands it
     * to getJsonObject for that purpose.
     */
    public static final ExtJsonObject.IObjectCreator<FeaturesV2Features> CREATOR =
            bytes -> new FeaturesV2Features(new String(bytes));

    public FeaturesV2Features(long expiryTime,
            Map<String, Boolean> featureFlagsStatusMap) {
        super(expiryTime, featureFlagsStatusMap);
    }

    public FeaturesV2Features(String string) throws JSONException {
        super(string);
    }

    public static FeaturesV2Features load(Context context) {
        return SecureStorageAPI.getInstance()
                .getJsonObject(context, CREATOR, "FeaturesV2Features", 0);
    }

    @Override
    public boolean save(Context context) {
        return SecureStorageAPI.getInstance()
                .putJsonObject(context, "FeaturesV2Features", this, 0);
    }
}

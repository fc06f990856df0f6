package com.pelvaro.browser.database;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvaro.Log;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A feature flag row of the browser's content provider (FEATURE table: _id, name, value, flags).
 * The value is kept as JSON text so it reads back with its type (Boolean, number, String, ...);
 * flags holds whether it is a UI feature, whether it was enabled before it became disabled, and
 * whether that change still has to be shown to the user.
 */
public class Feature {

    private static final String TAG = "Feature";

    public static final Uri CONTENT_URI = BookmarkAndFeatureContentProvider.FEATURE_URI;

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_FLAGS = "flags";

    private static final int FLAG_UI_FEATURE = 1;
    private static final int FLAG_WAS_ENABLED = 2;
    private static final int FLAG_REQUIRE_FEATURE_CHANGE_HANDLING = 4;

    private static final String[] PROJECTION = {COLUMN_ID, COLUMN_NAME, COLUMN_VALUE, COLUMN_FLAGS};

    private long mId = -1;
    private String mFeatureName;
    private Object mFeatureValue;
    private int mFlags;
    private int mBackReference = -1;

    /**
     * All saved features by name; an empty map when there are none.
     */
    public static HashMap<String, Feature> getFeatures(Context context) {
        HashMap<String, Feature> features = new HashMap<>();
        try (Cursor cursor = citrix.android.content.Context.getContentResolver(context)
                .query(CONTENT_URI, PROJECTION, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Feature feature = fromCursor(cursor);
                features.put(feature.getFeatureName(), feature);
            }
        }
        return features;
    }

    /**
     * Features that were enabled and are now disabled.
     */
    public static ArrayList<Feature> getDisabledFeatureList(Context context) {
        ArrayList<Feature> disabled = new ArrayList<>();
        for (Feature feature : getFeatures(context).values()) {
            if ((feature.mFlags & FLAG_WAS_ENABLED) != 0 && Boolean.FALSE.equals(feature.getFeatureValue())) {
                disabled.add(feature);
            }
        }
        return disabled;
    }

    private static Feature fromCursor(Cursor cursor) {
        Feature feature = new Feature();
        feature.mId = cursor.getLong(0);
        feature.mFeatureName = cursor.getString(1);
        String value = cursor.getString(2);
        try {
            feature.mFeatureValue = value == null ? null : new JSONTokener(value).nextValue();
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable value of " + feature.mFeatureName);
        }
        if (feature.mFeatureValue == JSONObject.NULL) {
            feature.mFeatureValue = null;
        }
        feature.mFlags = cursor.getInt(3);
        return feature;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getFeatureName() {
        return mFeatureName;
    }

    public void setFeatureName(String featureName) {
        mFeatureName = featureName;
    }

    public Object getFeatureValue() {
        return mFeatureValue;
    }

    public void setFeatureValue(Object featureValue) {
        mFeatureValue = featureValue;
    }

    public int getFlags() {
        return mFlags;
    }

    public boolean isUIFeature() {
        return (mFlags & FLAG_UI_FEATURE) != 0;
    }

    public void setFlagUiFeature(boolean uiFeature) {
        setFlag(FLAG_UI_FEATURE, uiFeature);
    }

    public void setWasEnabled(boolean wasEnabled) {
        setFlag(FLAG_WAS_ENABLED, wasEnabled);
    }

    public boolean requireFeatureChangeHandling() {
        return (mFlags & FLAG_REQUIRE_FEATURE_CHANGE_HANDLING) != 0;
    }

    public void setRequireFeatureChangeHandling(boolean required) {
        setFlag(FLAG_REQUIRE_FEATURE_CHANGE_HANDLING, required);
    }

    private void setFlag(int flag, boolean on) {
        mFlags = on ? (mFlags | flag) : (mFlags & ~flag);
    }

    /**
     * The row's URI; only meaningful once the feature has an id.
     */
    public Uri getUri() {
        return ContentUris.withAppendedId(CONTENT_URI, mId);
    }

    /**
     * Adds the operation that saves this feature: an update of its row, or an insert when it has
     * none yet. After the batch ran, getBackReference is the index of the insert's result (whose
     * URI ends in the new id), or -1 for an update.
     */
    public void addSaveOps(List<ContentProviderOperation> ops, boolean yieldAllowed) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, mFeatureName);
        Object json = JSONObject.wrap(mFeatureValue);
        values.put(COLUMN_VALUE, json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json));
        values.put(COLUMN_FLAGS, mFlags);
        if (mId >= 0) {
            mBackReference = -1;
            ops.add(ContentProviderOperation.newUpdate(getUri()).withValues(values).withYieldAllowed(yieldAllowed).build());
        } else {
            mBackReference = ops.size();
            ops.add(ContentProviderOperation.newInsert(CONTENT_URI).withValues(values).withYieldAllowed(yieldAllowed).build());
        }
    }

    public int getBackReference() {
        return mBackReference;
    }
}

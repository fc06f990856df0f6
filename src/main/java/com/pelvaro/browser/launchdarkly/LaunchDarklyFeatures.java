/*
 * Defines a fixed catalogue of feature-flag keys as an enum and indexes it by key string in a
 * lazily created singleton. The private constructor copies every Features constant, UNKNOWN
 * included, into a HashMap. After that the map is never modified, so getFeatures, hasFeature and
 * getCurrentFeatureKeys all read the same contents. Unrecognised keys resolve to UNKNOWN rather
 * than null, so callers can always call accessors on the result.
 */
package com.pelvaro.browser.launchdarkly;

import android.content.Context;

import com.pelvaro.Log;
import com.pelvaro.browser.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * All LaunchDarkly keys should be defined in Features below.
 */
public class LaunchDarklyFeatures
{
    private final static String TAG = "LaunchDarklyFeatures";

    /**
     * Filled once in the constructor and never modified afterwards. HashMap lookups are
     * case-sensitive, so a key must match its enum spelling exactly.
     */
    private final HashMap<String, Features> mCurrentFeatures = new HashMap<>();

    //Singleton class
    private static LaunchDarklyFeatures sInstance = null;

    private LaunchDarklyFeatures()
    {
        // Constants are added in declaration order. Because UNKNOWN is added too, hasFeature
        // returns true for its own key. A later constant with the same key would replace an
        // earlier one.
        for (Features feature : Features.values())
        {
            addFeatureToHashMap(feature);
        }

        // Features.toString returns the key, so the logged values print as keys, not constant
        // names.
        Log.d(TAG, mCurrentFeatures.toString());
    }

    /**
     * Builds the instance on the first call and returns that same instance on every later call.
     */
    public static LaunchDarklyFeatures getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new LaunchDarklyFeatures();
        }

        return sInstance;
    }

    private void addFeatureToHashMap(Features feature)
    {
        mCurrentFeatures.put(feature.getKey(), feature);
    }

    /**
     * Returns the matching constant. For an undefined or null key it logs a warning and returns
     * UNKNOWN, so the result is never null.
     */
    public Features getFeatures(String key)
    {
        if(mCurrentFeatures.containsKey(key))
        {
            return mCurrentFeatures.get(key);
        }
        else
        {
            Log.w(TAG, "The requested feature is not defined : " + key);
            return Features.UNKNOWN;
        }
    }

    public boolean hasFeature(String key)
    {
        return mCurrentFeatures.containsKey(key);
    }

    /**
     * A read-only view of the map: any attempt to modify it throws UnsupportedOperationException.
     */
    public Map<String, Features> getCurrentFeatureKeys()
    {
        return Collections.unmodifiableMap(this.mCurrentFeatures);
    }

    /**
     * Returns true for every context and key; neither argument is read.
     */
    public boolean canHaveUserInteraction(Context context, String key)
    {
        //send true
        return true;
    }

    /**
     * Each constant carries its remote key, a string resource for its display name, a UI-feature
     * flag and a fixed boolean returned by getFedRampFeatureValue.
     */
    public enum Features
    {
        //PlaceHolder feature text is added, as resourceId for non-ui features is needed.
        GOOGLE_ANALYTICS_VERBOSE_EVENTS("cxm-39546-ga-verbose-events", R.string.launch_darkly_non_ui_feature_string, false, false),
        GOOGLE_ANALYTICS_IMPORTANT_AND_FREQUENT_EVENTS("cxm-39546-ga-important-and-frequent-events", R.string.launch_darkly_non_ui_feature_string, false, false),
        GOOGLE_ANALYTICS_SCREEN_EVENTS("cxm-39546-ga-screen-events",  R.string.launch_darkly_non_ui_feature_string, false, false),
        /**
         * The only constant whose fedRampFeatureValue is true; every other constant passes false.
         */
        LOCATION_PERMISSION_WORKAROUND("cxm-46098-location-permission-callback-workaround", R.string.launch_darkly_non_ui_feature_string, false, true),
        NGS_HOST_UNREACHABLE("CXM-94309-ngs-host-not-reachable",  R.string.launch_darkly_non_ui_feature_string, false, false),
        START_TUNNEL_DIALOG("CXM-94307-start-tunnel-dialog-SW",  R.string.launch_darkly_non_ui_feature_string, false, false),
        FIDO_SUPPORT_ENABLED("CXM-102575-fido-support",  R.string.launch_darkly_non_ui_feature_string, false, false),
        FILE_EXTENSION_MIME_TYPE_CHECK("XMHELP-3986-file-browser-upload-files",  R.string.launch_darkly_non_ui_feature_string, false, false),
        INCORRECT_DOWNLOAD_FILE_NAME("CXM-97067-incorrect-download-file-name",  R.string.launch_darkly_non_ui_feature_string, false, false),
        BLOB_DOWNLOAD("cxm-117321-blob-download",  R.string.launch_darkly_non_ui_feature_string, false, false),
        AUTOMATICALLY_OPEN_DOWNLOADED_FILES("cxm-117536-automatically-open-downloaded-files",  R.string.launch_darkly_non_ui_feature_string, false, false),
        /**
         * The fallback that getFeatures returns for undefined keys. It has its own display string
         * instead of the shared placeholder.
         */
        UNKNOWN("_unknown_feature", R.string.launch_darkly_feature_unknown, false, false);

        private String key;
        private int displayNameResourceId;
        private boolean isUiFeature;
        private boolean fedRampFeatureValue;

        Features(String key, int displayName, boolean isUiFeature, boolean fedRampFeatureValue)
        {
            this.key = key;
            this.isUiFeature = isUiFeature;
            this.displayNameResourceId = displayName;
            this.fedRampFeatureValue = fedRampFeatureValue;
        }

        public String getKey()
        {
            return this.key;
        }

        public int getDisplayNameResourceId()
        {
            return this.displayNameResourceId;
        }

        public boolean isUIFeature()
        {
            return this.isUiFeature;
        }

        public boolean getFedRampFeatureValue()
        {
            return this.fedRampFeatureValue;
        }

        /**
         * Returns the key, so maps and logs show it instead of the constant name.
         */
        @Override
        public String toString() {
            return key;
        }
    }
}

/*
 * A singleton that supplies the storage, request parameters, timing and notification hooks that
 * AbstractUnleashProvider calls. Feature values are saved as one JSON object of booleans under a
 * single secure-storage key, and the time of the last refresh goes into a private
 * SharedPreferences file. Listeners sit in a static copy-on-write list, so they can be added
 * before getInstance is first called and removed while a notification loop runs. When the endpoint
 * system property parses as an HTTP URL, the OkHttp client moves every request to that scheme,
 * host and port and keeps the rest of the URL.
 */
package com.pelvaro.unleash;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.pelvaro.Log;
import com.pelvaro.browser.launchdarkly.LaunchDarklyFeatures;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.pelvaro.sdk.featureflag.model.LDFeatures;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The browser's Unleash provider: the features defined in LaunchDarklyFeatures, fetched from the
 * flag service's frontend API, kept in secure storage and compared with the LaunchDarkly flags on
 * debuggable builds. Listeners are told of each feature whose value a refresh changed.
 */
public class UnleashServiceImpl extends AbstractUnleashProvider {

    private static final String TAG = "UnleashServiceImpl";

    /**
     * The flag service's address is a setting (system property), e.g. a loopback stand-in; when set,
     * requests go to its scheme, host and port instead of https://{@link #FEATURE_V2_HOST}.
     */
    static final String ENDPOINT_SETTING = "pelvaro.unleash.endpoint";
    /**
     * Only a host, with no scheme or path; getOkHttpClient may send requests elsewhere at run
     * time.
     */
    private static final String FEATURE_V2_HOST = "flag-service.example";
    private static final String API_KEY = "secureweb-android-production:YOUR_UNLEASH_CLIENT_KEY";
    private static final String STORAGE_KEY = "UnleashFeatures";
    private static final String PREFS_NAME = "unleash";
    private static final String LAST_FEATURE_REFRESH_TIME = "lastFeatureRefreshTime";
    /**
     * Two hours in milliseconds, that is 7,200,000, returned by getFeatureCacheTimeout.
     */
    private static final long FEATURE_CACHE_TIMEOUT = TimeUnit.HOURS.toMillis(2);

    public interface FeatureChangeListener {
        void onFeatureChange(String name, Object newValue);
    }

    /**
     * Set once by getInstance and never cleared; it holds an application context, so it keeps no
     * activity alive.
     */
    private static UnleashServiceImpl sInstance;
    /**
     * The list is static and copy-on-write, so adding or removing a listener during
     * notifyFeatureChange does not disturb the loop, which iterates over a snapshot.
     */
    private static final List<FeatureChangeListener> sListeners = new CopyOnWriteArrayList<>();

    private final Context mContext;

    private UnleashServiceImpl(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Synchronized so that two threads cannot both create an instance; only the first caller's
     * context is used, and only its application context is kept.
     */
    public static synchronized UnleashServiceImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UnleashServiceImpl(context.getApplicationContext());
        }
        return sInstance;
    }

    public static void addFeatureChangeListener(FeatureChangeListener listener) {
        sListeners.add(listener);
    }

    public static void removeFeatureChangeListener(FeatureChangeListener listener) {
        sListeners.remove(listener);
    }

    @Override
    Map<String, Boolean> loadFeatures(Context context) {
        // Null, not an empty map, when nothing has been stored under the key.
        JSONObject saved = SecureStorageAPI.getInstance()
                .getJsonObject(context, UnleashJsonWrapper.buildCreator(), STORAGE_KEY, 0);
        if (saved == null) {
            return null;
        }
        Map<String, Boolean> features = new HashMap<>();
        for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optBoolean gives false for a value that is missing or not a boolean, and reads the
            // string "true" as true in any case.
            features.put(key, saved.optBoolean(key));
        }
        return features;
    }

    @Override
    boolean saveFeatures(Context context) {
        // Writes the whole cached map and replaces what was stored under the key; the result is
        // whatever secure storage reports.
        return SecureStorageAPI.getInstance()
                .putJsonObject(context, STORAGE_KEY, UnleashJsonWrapper.buildWriter(getCachedFeatureMap()), 0);
    }

    @Override
    String getFeatureV2URL() {
        return FEATURE_V2_HOST;
    }

    @Override
    String getAPIKey() {
        return API_KEY;
    }

    @Override
    Map<String, String> getQueryParameters(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("appName", context.getPackageName());
        params.put("userId", AppUtils.getOrCreateDeviceGuid(context));
        params.put("properties[osVersion]", Build.VERSION.RELEASE);
        params.put("properties[model]", Build.MODEL);
        return params;
    }

    @Override
    Set<String> getCurrentFeatureKeys() {
        // Only the key set of the LaunchDarkly feature map is taken, so the known features follow
        // LaunchDarklyFeatures.
        return LaunchDarklyFeatures.getInstance().getCurrentFeatureKeys().keySet();
    }

    @Override
    long getFeatureCacheTimeout() {
        return FEATURE_CACHE_TIMEOUT;
    }

    @Override
    long getLastFeatureRefreshTime() {
        // 0 when no refresh was ever recorded; that reads as the epoch, so any timeout counts as
        // passed.
        return getPrefs().getLong(LAST_FEATURE_REFRESH_TIME, 0);
    }

    @Override
    void setLastFeatureRefreshTime(long time) {
        // apply() writes to disk asynchronously, but a read right after still sees the new value
        // in memory.
        getPrefs().edit().putLong(LAST_FEATURE_REFRESH_TIME, time).apply();
    }

    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    void notifyFeatureChange(Context context, String name, Object newValue, boolean isServerDriven) {
        Log.i(TAG, "Feature changed: " + name + " = " + newValue);
        // Each change, whatever its source, is logged and passed to every listener on the calling
        // thread.
        for (FeatureChangeListener listener : sListeners) {
            listener.onFeatureChange(name, newValue);
        }
    }

    /**
     * Tells the listeners of each feature whose value differs from the one before the refresh.
     */
    @Override
    void notifyFeatureRefreshComplete(Context context, Map<String, Boolean> oldFeatureMap) {
        // Loops over a copy of the entries, so the cached map may change while listeners run. Only
        // keys in the new map are checked, so a feature that has vanished raises no event.
        // Example: old {a=true} and new {a=false, b=true} notify a=false and b=true, because b's
        // missing old value (null) differs from true.
        for (Map.Entry<String, Boolean> entry : new ArrayList<>(getCachedFeatureMap().entrySet())) {
            if (!Objects.equals(oldFeatureMap.get(entry.getKey()), entry.getValue())) {
                notifyFeatureChange(context, entry.getKey(), entry.getValue(), true);
            }
        }
    }

    /**
     * Debuggable builds are not production builds.
     */
    @Override
    boolean isProductionBuild() {
        // FLAG_DEBUGGABLE is bit 0x2; with flags 0x2 the AND is nonzero and the result is false.
        return (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * The LaunchDarkly flags the LaunchDarkly provider last kept in secure storage.
     */
    @Override
    Map<String, Boolean> getLDFeatureMap(Context context) {
        LDFeatures ldFeatures = LDFeatures.load(context);
        if (ldFeatures == null) {
            return null;
        }
        Map<String, Boolean> map = new HashMap<>();
        for (Map.Entry<String, FeatureFlagStatus> entry : ldFeatures.getFFStatusMap().entrySet()) {
            // UNDEFINED flags are left out rather than read as false; ENABLED maps to true and any
            // other defined status to false.
            if (entry.getValue() != FeatureFlagStatus.UNDEFINED) {
                map.put(entry.getKey(), entry.getValue() == FeatureFlagStatus.ENABLED);
            }
        }
        return map;
    }

    /**
     * Runs from the superclass constructor too, so it uses no field of this class.
     */
    @Override
    void sendEvent(Context context, String category, String event, String label, int eventValue) {
        // When analytics has not been set up the instance is null and the event is dropped.
        GoogleAnalyticsAPI analytics = GoogleAnalyticsAPI.getNullableInstance();
        if (analytics != null) {
            analytics.saveEventHit(category, event, eventValue, label);
        }
    }

    @Override
    protected OkHttpClient getOkHttpClient() {
        OkHttpClient client = super.getOkHttpClient();
        // An unset property becomes "", and HttpUrl.parse returns null for it, as it does for any
        // text without an http or https scheme; the client is then returned unchanged.
        final HttpUrl endpoint = HttpUrl.parse(System.getProperty(ENDPOINT_SETTING, ""));
        if (endpoint == null) {
            return client;
        }
        return client.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder()
                        .scheme(endpoint.scheme()).host(endpoint.host()).port(endpoint.port()).build())
                .build())).build();
    }
}

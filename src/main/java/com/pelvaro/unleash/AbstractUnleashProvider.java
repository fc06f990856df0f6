package com.pelvaro.unleash;

import android.content.Context;

import citrix.okhttp3.Request$Builder;

import com.pelvaro.Log;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/*
 * This class is the abstract class for UnleashProvider which is used to fetch features from unleash service.
 */
@SuppressWarnings("PMD.GodClass")
public abstract class AbstractUnleashProvider {

    public static final String TAG = "AbstractUnleashProvider";

    public static final String CATEGORY_FEATURE_FLAGS = "FeatureFlags";

    public static final String EVENT_LOAD_FEATURES = "LoadFeatures";
    public static final String EVENT_SAVE_FEATURES = "SaveFeatures";
    public static final String EVENT_FETCH_FEATURES = "FetchFeatures";
    public static final String EVENT_PARSE_FEATURES = "ParseFeatures";

    public static final String LABEL_FAILURE = "Failure";
    public static final String LABEL_SUCCESS = "Success";

    public static final int VALUE_FAILURE = -1;
    public static final int VALUE_SUCCESS = 0;

    private static final String APPLICATION_JSON = "application/json";
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_ACCEPT = "Accept";
    public static final String URL_SCHEME = "https";
    public static final String URL_API_FRONTEND = "api/frontend/all";
    private static final int READ_TIMEOUT_FIVE_SECONDS = 5;
    private static final int CONN_TIMEOUT_FIVE_SECONDS = 5;

    /**
     * Concurrent because getFeatureValue reads without the lock that updateFeatures holds. Entries
     * are only added or overwritten, never removed, so a feature missing from a fetch keeps its
     * earlier value.
     */
    private Map<String, Boolean> featureMap = new ConcurrentHashMap<>();

    /***
     * Returns the previously saved unleash features
     * @param context - application context
     * @return - saved unleash features
     */
    abstract Map<String, Boolean> loadFeatures(Context context);

    /***
     * Saves the cached unleash features
     * @param context
     * @return true if successfully stored the features
     */
    abstract boolean saveFeatures(Context context);

    /***
     * Returns the host of the feature v2 service
     * @return - feature v2 host
     */
    abstract String getFeatureV2URL();

    /***
     * Returns the Unleash Client API Key
     * @return - unleash client api key
     */
    abstract String getAPIKey();

    /***
     * Fetch Query Parameters
     * @return - Map containing query parameters for Unleash Query
     */
    abstract Map<String, String> getQueryParameters(Context context);

    /***
     * Return the configured Features present in the system
     * @return - Configured features present in the system
     */
    abstract Set<String> getCurrentFeatureKeys();

    /***
     * The minimum time period between consecutive refresh calls to the Unleash server.
     * @return - time between refreshes in milliseconds
     */
    abstract long getFeatureCacheTimeout();

    /***
     * Returns the last refresh time of unleash features
     * @return - last refresh time of unleash features
     */
    abstract long getLastFeatureRefreshTime();

    /***
     * Stores the last refresh time of unleash features
     * @param time Last Refresh Time
     */
    abstract void setLastFeatureRefreshTime(long time);

    /***
     * Receive notification of a feature flag change
     * @param context - context of application
     * @param name - feature name
     * @param newValue - new feature value
     * @param isServerDriven - feature is driven by the server for its availability
     */
    abstract void notifyFeatureChange(Context context, String name, Object newValue, boolean isServerDriven);

    /***
     * Notify all feature have been fetched
     * @param context - context of application
     * @param oldFeatureMap - Map of old features
     */
    abstract void notifyFeatureRefreshComplete(Context context, Map<String, Boolean> oldFeatureMap);

    /***
     * Check if build is production
     * @return - true if build is production
     */
    abstract boolean isProductionBuild();

    /***
     * Returns the corresponding Launch Darkly Feature map
     * @return - LD Feature Map
     */
    abstract Map<String, Boolean> getLDFeatureMap(Context context);

    /***
     * Send event to analytics service
     * @param context - context of application
     * @param category - Category of Analytics event
     * @param event - Name of Analytics event
     * @param label - label
     * @param eventValue - value of event
     */
    abstract void sendEvent(Context context, String category, String event, String label, int eventValue);

    /**
     * Called to initialize UnleashProvider SDK.
     *
     * @param contextValue Context information object to be used by the SDK
     */
    public AbstractUnleashProvider(Context contextValue) {
        // Load the previously saved features into the cache
        try {
            // Runs from the superclass constructor, before subclass field initializers, so
            // loadFeatures and sendEvent must not depend on subclass fields.
            Map<String, Boolean> features = loadFeatures(contextValue);
            if (features != null) {
                featureMap.putAll(features);
                Log.i(TAG, "Load " + features.size() + " features to cache.");
            }
            // The event value is the number of loaded features, 0 when nothing was saved.
            sendEvent(contextValue, CATEGORY_FEATURE_FLAGS, EVENT_LOAD_FEATURES, LABEL_SUCCESS, features == null ? 0 : features.size());
        } catch (Exception e) {
            Log.e(TAG, "Error while loading features", e);
            sendEvent(contextValue, CATEGORY_FEATURE_FLAGS, EVENT_LOAD_FEATURES, LABEL_FAILURE, VALUE_FAILURE);
        }
        Log.i(TAG, "FeatureV2Provider initialized");
    }

    /**
     * Get unModifiableCollections of cachedFeatureMap.
     *
     * @return cachedFeatureMap unModifiableCollections.
     */
    public Map<String, Boolean> getCachedFeatureMap() {
        // A read-only view, not a copy, so later refreshes show through it.
        return Collections.unmodifiableMap(featureMap);
    }

    /***
     * Get feature value for feature name
     * @param featureName - Name of feature
     * @return - feature value of queried feature
     */
    public Boolean getFeatureValue(String featureName) {
        // Null for a feature that has never been loaded or fetched.
        return featureMap.get(featureName);
    }

    /**
     * Called to refresh unleash features using FeatureV2 API call
     *
     * @param context Context information object to be used by the SDK
     * @param refresh Indicates whether features refresh tried regardless of cache timeout
     * @return true if successful otherwise false
     */
    public synchronized boolean updateFeatures(Context context, boolean refresh) {
        // Synchronized so concurrent refreshes run one at a time. A skipped refresh returns true,
        // and any exception from the fetch becomes false.
        Log.i(TAG, "updateFeatures called");
        if (!shouldUpdateFeatures(refresh)) {
            Log.i(TAG, "Features refresh not required");
            return true;
        }

        long startTime = System.currentTimeMillis();
        boolean isUpdateSuccess = false;
        try {
            isUpdateSuccess = fetchFeatures(context);
        } catch (Exception e) {
            Log.e(TAG, "Error while fetching features", e);
        }
        long timeSpent = System.currentTimeMillis() - startTime;
        Log.i(TAG, "Feature refresh completed in " + timeSpent + "ms, result:" + isUpdateSuccess);
        return isUpdateSuccess;
    }

    /***
     * Fetch Unleash Features
     * @param context - application context
     * @return true if fetch was successful
     * @throws IOException in case of error when fetching features
     */
    private boolean fetchFeatures(Context context) throws IOException {
        // Cache, save, comparison, refresh time and notification change only after a 2xx response
        // with a non-empty toggle list.
        Request request = createRequest(getQueryParameters(context));
        OkHttpClient client = getOkHttpClient();
        // Execution of call
        try(Response response = citrix.okhttp3.OkHttpClient.newCall(client, request).execute()){
            if (response.isSuccessful()) {
                Log.i(TAG, "Fetch features successfully. Response code: " + response.code());
                ResponseBody responseBody = response.body();
                // Check if the features are parsable
                if (responseBody != null) {
                    sendEvent(context, CATEGORY_FEATURE_FLAGS, EVENT_FETCH_FEATURES, LABEL_SUCCESS, VALUE_SUCCESS);
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    Toggles data = mapper.readValue(responseBody.string(), Toggles.class);
                    // Empty or null response is not expected
                    if (data != null && !data.getToggles().isEmpty()) {
                        Log.d(TAG, "Parse json data, data size: " + data.getToggles().size());
                        sendEvent(context, CATEGORY_FEATURE_FLAGS, EVENT_PARSE_FEATURES, LABEL_SUCCESS, data.getToggles().size());
                        Map<String, Boolean> uploadFeatureMap = filterFeatures(data);
                        Log.d(TAG, "Filter unused features, data size: " + uploadFeatureMap.size());
                        // Snapshot taken before refreshCache so listeners can compare old values
                        // with new ones.
                        Map<String, Boolean> oldFeatureMap = new HashMap<>(featureMap);
                        refreshCache(uploadFeatureMap);
                        Log.d(TAG, "Refresh features cache.");
                        // A save failure is only reported; the cache stays updated and the refresh
                        // still returns true.
                        if (saveFeatures(context)) {
                            sendEvent(context, CATEGORY_FEATURE_FLAGS, EVENT_SAVE_FEATURES, LABEL_SUCCESS, VALUE_SUCCESS);
                        } else {
                            sendEvent(context, CATEGORY_FEATURE_FLAGS, EVENT_SAVE_FEATURES, LABEL_FAILURE, VALUE_FAILURE);
                        }
                        Log.d(TAG, "Save features successfully.");
                        // Receives the whole cache, so it includes entries kept from earlier
                        // loads, not just this fetch.
                        compareFeatures(featureMap, context);
                        // Set only after a successful parse, so a failed fetch is retried on the
                        // next call without waiting for the timeout.
                        setLastFeatureRefreshTime(System.currentTimeMillis());
                        notifyFeatureRefreshComplete(context, oldFeatureMap);
                        Log.d(TAG, "Notify feature refresh complete.");
                        return true;
                    } else {
                        sendEvent(context, CATEGORY_FEATURE_FLAGS, EVENT_PARSE_FEATURES, LABEL_FAILURE, VALUE_FAILURE);
                        return false;
                    }
                }
            }
            // Reached for non-2xx responses or a null body; the event value carries the HTTP
            // status code.
            sendEvent(context, CATEGORY_FEATURE_FLAGS, EVENT_FETCH_FEATURES, LABEL_FAILURE, response.code());
            Log.e(TAG, "Error while fetching features. Response code: " + response.code());
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Fetch features failed.", e);
            sendEvent(context, CATEGORY_FEATURE_FLAGS, EVENT_FETCH_FEATURES, LABEL_FAILURE, VALUE_FAILURE);
            // Rethrown after reporting; updateFeatures catches it and returns false.
            throw e;
        }
    }

    /**
     * A new client on each call, with 5-second connect and read timeouts; subclasses may override
     * it.
     */
    protected OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder().readTimeout(READ_TIMEOUT_FIVE_SECONDS, TimeUnit.SECONDS).connectTimeout(CONN_TIMEOUT_FIVE_SECONDS, TimeUnit.SECONDS).build();
    }

    /***
     * Refresh cache by updating latest features in cache map
     * @param result - fetched unleash features
     */
    private void refreshCache(Map<String, Boolean> result) {
        if (result != null) {
            featureMap.putAll(result);
        }
    }

    /***
     * Create request object for fetch features request
     * @param queryParameters - Map containing query parameters for Unleash Query
     * @return - Request object
     */
    private Request createRequest(Map<String, String> queryParameters) {
        HttpUrl.Builder url = new HttpUrl.Builder()
                .scheme(URL_SCHEME)
                .host(getFeatureV2URL())
                .addPathSegments(URL_API_FRONTEND);
        Log.d(TAG, "Fetch features from url: " + url);
        if (queryParameters != null && !queryParameters.isEmpty()) {
            for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
                url.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return Request$Builder.build(Request$Builder.createObject()
                .url(url.build())
                .addHeader(HEADER_ACCEPT, APPLICATION_JSON)
                .addHeader(HEADER_AUTHORIZATION, getAPIKey())
                .get());
    }

    /***
     * Validate if features refresh is required or not
     * @param refresh - Indicates whether features refresh tried regardless of cache timeout
     * @return - whether features should be refreshed or not
     */
    private boolean shouldUpdateFeatures(boolean refresh) {

        if (refresh) {
            return true;
        }

        long updateThreshold = getFeatureCacheTimeout();
        long lastFeatureRefreshTime = getLastFeatureRefreshTime();

        // Refreshes only when elapsed time strictly exceeds the timeout. With a 60000 ms timeout,
        // 60000 ms elapsed skips the refresh and 60001 ms refreshes.
        return !((System.currentTimeMillis() - lastFeatureRefreshTime) <= updateThreshold);
    }

    /***
     * Filter features that is not defined in the app
     * @param data - Unleash Data Object
     * @return - Map that contains all the fetched features which are defined in app
     */
    private Map<String, Boolean> filterFeatures(Toggles data) {
        List<UnleashFeature> toggles = data.getToggles();
        Map<String, Boolean> filteredToggles = new HashMap<>();
        // Null keys become an empty set, and then every fetched toggle is filtered out.
        Set<String> currentFeatureKeys = getCurrentFeatureKeys() == null ? Collections.emptySet() : getCurrentFeatureKeys();

        if (toggles != null && !toggles.isEmpty()) {
            for (UnleashFeature toggle : toggles) {
                // Filter out unused features
                if (!currentFeatureKeys.contains(toggle.getName()) || toggle.isEnabled() == null) {
                    Log.d(TAG, "Feature not found in current feature list: " + toggle.getName());
                    continue;
                }
                // Convert Unleash Feature to Map<String, Boolean>
                filteredToggles.put(toggle.getName(), toggle.isEnabled());
            }
        }
        return filteredToggles;
    }

    /***
     * Compare features between Unleash and LaunchDarkly and log the differences.
     * Only runs on non-production builds.
     * @param unleashFeatureMap - features fetched from Unleash
     * @param context - application context
     */
    private void compareFeatures(Map<String, Boolean> unleashFeatureMap, Context context) {
        boolean prodBuild = isProductionBuild();
        if (!prodBuild) {
            Log.d(TAG, "Comparing features between Unleash and LaunchDarkly");
            // Only logs differences. It iterates the LaunchDarkly keys, so features present only
            // in Unleash are not reported.
            Map<String, Boolean> ldFeatureMap = getLDFeatureMap(context) == null ? Collections.emptyMap() : getLDFeatureMap(context);
            Log.d(TAG, "Unleash features: " + unleashFeatureMap.size() + " LaunchDarkly features: " + ldFeatureMap.size());
            for (Map.Entry<String, Boolean> entry : ldFeatureMap.entrySet()) {
                if (!unleashFeatureMap.containsKey(entry.getKey())) {
                    Log.d(TAG, "Feature not found in Unleash: " + entry.getKey());
                } else if (!Objects.equals(unleashFeatureMap.get(entry.getKey()), entry.getValue())) {
                    Log.d(TAG, "Feature value mismatch: " + entry.getKey() + " Unleash: " + unleashFeatureMap.get(entry.getKey()) + " LaunchDarkly: " + entry.getValue());
                }
            }
        }
    }
}

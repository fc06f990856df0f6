/*
 * Refreshes feature flag values from the LaunchDarkly evaluation service and passes them through
 * the app's Callback. updateFeatures decides whether a fetch is needed. fetchFeatures builds the
 * user JSON, sends the GET and turns the answer into an LDFeaturesEval. updateFeatures then lets
 * the app filter and save the flags, reports changed values, stores the Boolean ones with an
 * expiry and records the refresh time. Each of its four return paths reports one RefreshResult,
 * and being synchronized, two refreshes never interleave.
 */
package com.pelvaro.launchdarkly;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import citrix.okhttp3.Request$Builder;

import com.pelvaro.Log;
import com.pelvaro.sdk.featureflag.model.LDFeatures;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches the LaunchDarkly flag values for the app's user and hands them to the app through its
 * Callback: the app filters and saves them, and is told of each changed value and of the end of
 * every refresh. The evaluation request is
 * {@code GET <endpoint>/msdk/evalx/user?u=<base64url of the user JSON>} with the mobile key as
 * Authorization; the answer maps each flag key to {@code {"value": ...}}. Boolean flags are also
 * kept in secure storage (LDFeatures) until the cache timeout.
 */
public class LaunchDarklyProvider {

    private static final String TAG = "LaunchDarklyProvider";

    /**
     * The service's address is a setting (system property), e.g. a loopback stand-in.
     */
    static final String ENDPOINT_SETTING = "pelvaro.launchdarkly.endpoint";
    private static final String DEFAULT_ENDPOINT = "https://ld-flags.example";
    private static final int TIMEOUT_SECONDS = 10;

    public enum RefreshResult {
        SUCCESS,
        NOT_REQUIRED,
        NO_CONNECTIVITY,
        FAILED
    }

    public interface Callback {
        long getFeatureCacheTimeout();

        HashMap<String, Object> getCachedFeatureValues(Context context);

        String getMobileKey();

        long getLastFeatureRefreshTime();

        void setLastFeatureRefreshTime(long time);

        void notifyFeatureChange(Context context, String featureName, Object value, boolean forceUpdated);

        void notifyFeatureRefreshComplete(RefreshResult refreshResult);

        void saveFeatures(Context context, LDFeaturesEval features);

        String getUniqueKey();

        String getUserId();

        void filterFeatures(Context context, LDFeaturesEval features);

        boolean hasConnectivity(Context context);

        boolean isUnitTestMode();

        void addCustomProperties(Context context, Bundle bundle);
    }

    private final Callback mCallback;

    public LaunchDarklyProvider(Context context, Callback callback) {
        mCallback = callback;
    }

    /**
     * @param refresh true to fetch whatever the cache timeout says
     * @return true when the flags were fetched, or a fetch was not needed
     */
    public synchronized boolean updateFeatures(Context context, boolean refresh) {
        long now = System.currentTimeMillis();
        // Unit test mode never fetches. Otherwise a fetch is skipped while the last refresh is
        // within the cache timeout: with a timeout of 3,600,000 ms and a last refresh 1,000,000 ms
        // ago, nothing is fetched. refresh=true bypasses this age check but not the connectivity
        // check.
        if (mCallback.isUnitTestMode()
                || (!refresh && now - mCallback.getLastFeatureRefreshTime() <= mCallback.getFeatureCacheTimeout())) {
            Log.i(TAG, "Features refresh not required");
            mCallback.notifyFeatureRefreshComplete(RefreshResult.NOT_REQUIRED);
            return true;
        }
        if (!mCallback.hasConnectivity(context)) {
            Log.i(TAG, "No connectivity, features not refreshed");
            mCallback.notifyFeatureRefreshComplete(RefreshResult.NO_CONNECTIVITY);
            return false;
        }

        LDFeaturesEval features;
        try {
            // On failure the last refresh time is left as it was, so the next call tries again.
            features = fetchFeatures(context);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Error while fetching features", e);
            mCallback.notifyFeatureRefreshComplete(RefreshResult.FAILED);
            return false;
        }

        // The old values are read before filterFeatures and saveFeatures run, so changes are
        // measured against what was stored before this refresh.
        Map<String, Object> oldValues = mCallback.getCachedFeatureValues(context);
        // Filtering comes before saving, so flags the filter removes are neither saved, stored nor
        // reported.
        mCallback.filterFeatures(context, features);
        mCallback.saveFeatures(context, features);

        Map<String, Boolean> flags = new HashMap<>();
        for (LDFeature feature : features.getFeatureList()) {
            if (feature.getValue() instanceof Boolean) {
                flags.put(feature.getName(), (Boolean) feature.getValue());
            }
            // Objects.equals also handles null values: a flag new to the cache is reported unless
            // its value is null.
            if (!Objects.equals(oldValues.get(feature.getName()), feature.getValue())) {
                mCallback.notifyFeatureChange(context, feature.getName(), feature.getValue(), true);
            }
        }
        // Only Boolean flags go to secure storage, valid until now plus the cache timeout.
        new LDFeatures(now + mCallback.getFeatureCacheTimeout(), flags).save(context);

        // Recorded only after a successful fetch and save.
        mCallback.setLastFeatureRefreshTime(now);
        mCallback.notifyFeatureRefreshComplete(RefreshResult.SUCCESS);
        return true;
    }

    private LDFeaturesEval fetchFeatures(Context context) throws IOException, JSONException {
        JSONObject user = new JSONObject();
        user.put("key", mCallback.getUniqueKey());
        user.put("userId", mCallback.getUserId());
        Bundle properties = new Bundle();
        mCallback.addCustomProperties(context, properties);
        JSONObject custom = new JSONObject();
        // Each custom property is converted with JSONObject.wrap, so Bundle values such as
        // collections, arrays and maps become JSON.
        for (String key : properties.keySet()) {
            custom.put(key, JSONObject.wrap(properties.get(key)));
        }
        user.put("custom", custom);

        // The endpoint is read from the system property on every fetch, so a change takes effect
        // on the next refresh. URL-safe Base64 without line breaks keeps '+', '/' and newlines out
        // of the query value.
        HttpUrl url = HttpUrl.get(System.getProperty(ENDPOINT_SETTING, DEFAULT_ENDPOINT)).newBuilder()
                .addPathSegments("msdk/evalx/user")
                .addQueryParameter("u", Base64.encodeToString(user.toString().getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_WRAP))
                .build();
        Request request = Request$Builder.build(Request$Builder.createObject()
                .url(url)
                .addHeader("Authorization", mCallback.getMobileKey())
                .get());
        // A new client is built for each fetch, with 10-second connect and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = citrix.okhttp3.OkHttpClient.newCall(client, request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx code or a missing body becomes an IOException, which updateFeatures
            // reports as FAILED.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Flag evaluation failed, response code: " + response.code());
            }
            JSONObject flags = new JSONObject(body.string());
            LDFeaturesEval features = new LDFeaturesEval();
            for (Iterator<String> keys = flags.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object flag = flags.get(key);
                // A flag given as an object yields its "value" member, or null when that member is
                // absent. Anything else is taken as the value itself, and JSON null becomes Java
                // null. For {"a":{"value":true},"b":5}, a is true and b is 5.
                Object value = flag instanceof JSONObject ? ((JSONObject) flag).opt("value") : flag;
                features.add(new LDFeature(key, value == JSONObject.NULL ? null : value));
            }
            return features;
        }
    }
}

/*
 * Supplies the flag service address, token and JSON parsing that BaseHttpClient needs. The scheme
 * and authority come from a system property read when the client is created. Each request's query
 * string carries every entry of the user's property map. The response must be an object whose
 * "toggles" array holds objects with "name" and "enabled".
 */
package app.featureflags;

import android.net.Uri;

import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesV2HttpClient extends BaseHttpClient {

    private static final Logger logger = Logger.getLogger("FeaturesV2HttpClient");

    /**
     * The flag service's address is a setting (system property), e.g. a loopback stand-in.
     */
    static final String ENDPOINT_SETTING = "pelvaro.featureflags.endpoint";
    /**
     * Read once per instance, so changing the property later does not affect an existing client.
     */
    private final Uri endpoint = Uri.parse(System.getProperty(ENDPOINT_SETTING, "https://flag-service.example"));

    /**
     * The encoded authority keeps any port, e.g. "localhost:8080", and getUrl sets it back without
     * re-encoding.
     */
    private String host = endpoint.getEncodedAuthority();
    private final String authToken = "android-mamsdk-production:YOUR_FEATURE_FLAG_SECRET";
    private String scheme = endpoint.getScheme();

    private final UserProperties user;

    public FeaturesV2HttpClient(UserProperties user) {
        this.user = user;
    }

    @Override
    protected String getUrl() {
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme).encodedAuthority(host).path("api/frontend/all");
        // Each value goes in through toString, so the integer Sdk 34 becomes "Sdk=34"; the builder
        // URL-encodes keys and values.
        user.toMap().forEach((prop, value) -> builder.appendQueryParameter(prop, value.toString()));
        return builder.toString();
    }

    @Override
    protected String getAuthToken() {
        return authToken;
    }

    @Override
    protected Map<String, Boolean> parseFeatures(String response) throws FeaturesFetchException {
        Map<String, Boolean> map = new HashMap<>();
        final GoogleAnalyticsAPI googleAnalyticsAPI = GoogleAnalyticsAPI.getNullableInstance();
        try {
            JSONArray featureArray = new JSONObject(response).getJSONArray("toggles");
            for (int i = 0; i < featureArray.length(); i++) {
                JSONObject jsonObject = featureArray.getJSONObject(i);
                map.put(jsonObject.getString("name"), jsonObject.getBoolean("enabled"));
            }
        } catch (JSONException e) {
            if (null != googleAnalyticsAPI) googleAnalyticsAPI.saveEventHit("FeatureFlags", "ParseFeatures", 1, "Failure");
            logger.error("Failed to parse fetch response: " + response);
            throw new FeaturesFetchException(e);
        }
        if (null != googleAnalyticsAPI) googleAnalyticsAPI.saveEventHit("FeatureFlags", "ParseFeatures", 0, "Success");

        return map;
    }
}

/*
 * Process-wide holder of the current feature flags, loaded from local storage when the singleton
 * is first created and replaced by refresh. Reads fall back to the built-in default map when no
 * flags are loaded. refresh builds the user properties from policy values and fetches through
 * FeaturesV2HttpClient. On success it stores the result with an expiry one day ahead and saves it,
 * and callers can use isExpired to decide when to refresh.
 */
package app.featureflags;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.featureflag.model.FeatureFlagConstants;
import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.pelvaro.sdk.featureflag.model.FeaturesV2Features;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FeaturesV2Client {

    private static final Logger logger = Logger.getLogger("FeaturesV2-Client");

    private static FeaturesV2Client instance;
    private static final long cacheDuration = TimeUnit.DAYS.toMillis(1L);
    FeaturesV2Features features;

    private FeaturesV2Client(Context context) {
        this.features = FeaturesV2Features.load(context);
    }

    /**
     * Only the context from the first call is used to load stored flags, and later calls ignore
     * their argument.
     */
    public static synchronized FeaturesV2Client getInstance(Context context) {
        if (null == instance) {
            instance = new FeaturesV2Client(context);
        }
        return instance;
    }

    public FeatureFlagStatus getFeatureFlag(String featureFlag) {
        if (null == this.features) {
            Map<String, Boolean> defaultFlag = FeatureFlagConstants.getFeatureFlagDefaultValueMap();
            // A flag missing from the default map yields null here, and that null is passed
            // unchanged to fromBoolean.
            logger.warning("FeaturesV2 is not available, return default value {" + featureFlag + " : " + defaultFlag.get(featureFlag) + "}");
            return FeatureFlagStatus.fromBoolean(defaultFlag.get(featureFlag));
        }

        return features.getFeatureFlag(featureFlag);

    }

    public Map<String, FeatureFlagStatus> getFeatureFlags() {
        if (null == this.features) {
            logger.warning("FeaturesV2 is not available, return default map.");
            Map<String, FeatureFlagStatus> map = new HashMap<String, FeatureFlagStatus>();
            FeatureFlagConstants.getFeatureFlagDefaultValueMap().forEach((flag, b) -> map.put(flag, FeatureFlagStatus.fromBoolean(b)));
            return map;
        }
        return this.features.getFFStatusMap();
    }

    public boolean refresh(Context context, Bundle policyParams, String managedBy, String provisioningState){
        UserProperties user = new UserProperties.UserPropertiesBuilder(context, policyParams)
                .setManagedBy(managedBy)
                .setProvisioningState(provisioningState).build();
        return fetchAndStore(context, new FeaturesV2HttpClient(user));
    }

    boolean fetchAndStore(Context context, FeaturesV2HttpClient client) {
        logger.enter("refresh feature flags.");
        try {
            Map<String, Boolean> map = client.fetchFeatures();
            // Expiry counts from the moment the fetch returns, so a fetch that finishes at t ms
            // expires at t + 86,400,000 ms.
            long expiryTime = System.currentTimeMillis() + cacheDuration;
            this.features = new FeaturesV2Features(expiryTime, map);
            this.features.save(context);
        } catch (FeaturesFetchException e) {
            logger.error("Failed to refresh Feature Flags", e);

            // On failure, the previously loaded features stay in place unchanged.
            return false;
        } finally {
            logger.exit("refresh feature flags.");
        }
        return true;
    }

    public boolean isExpired(){
        // Having no loaded features counts as expired, so the first refresh is always due.
        return null == this.features ? true : System.currentTimeMillis() > this.features.getExpiryTime();
    }
}

/*
 * Static entry points to feature flags; each one fetches the client from
 * FeaturesV2Client.getInstance(context) on every call and forwards to it. The private constructor
 * keeps the class from being instantiated. Only initialize checks that client for null, logging an
 * error without throwing; the other methods call it directly.
 */
package com.pelvaro.sdk.featureflag.api;

import app.featureflags.FeaturesV2Client;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Map;

public class FeatureFlagAPI {
    private static final Logger logger = Logger.getLogger("FFAPI");

    private FeatureFlagAPI() {
    }

    static public FeatureFlagStatus getFeatureFlag(final Context context, final String key) {
        return FeaturesV2Client.getInstance(context).getFeatureFlag(key);
    }

    static public Map<String, FeatureFlagStatus> getFeatureFlags(final Context context) {
        return FeaturesV2Client.getInstance(context).getFeatureFlags();
    }

    static public void initialize(final Context context) {
        logger.enter("initialize");
        final FeaturesV2Client client = FeaturesV2Client.getInstance(context);
        if (client == null) {
            logger.error("Failed to initialize FeatureFlagAPI.");
        }
        logger.exit("initialize");
    }

    static public boolean isExpired(final Context context) {
        return FeaturesV2Client.getInstance(context).isExpired();
    }

    /**
     * Synchronized on the class, so two refreshes through this API never run at once; the refresh
     * result is logged and returned unchanged.
     */
    static public synchronized boolean refreshFeatureFlags(final Context context,
            final Bundle customAttr,
            final String authToken,
            final String endpoint) {
        boolean ret = FeaturesV2Client.getInstance(context)
                .refresh(context, customAttr, authToken, endpoint);
        logger.debug1("FeaturesV2 refresh status: " + ret);
        return ret;
    }
}

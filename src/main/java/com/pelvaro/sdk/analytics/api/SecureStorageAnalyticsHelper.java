package com.pelvaro.sdk.analytics.api;

import android.os.Bundle;

import com.pelvaro.sdk.logging.api.Logger;

/**
 * SecureStorageAnalyticsHelper logs analytics data from the Secure Storage implementation
 * without a dependency on the AnalyticsSDK.
 */
public class SecureStorageAnalyticsHelper {

    /**
     * Only writes to the logger and never calls into the analytics core. This lets the secure
     * storage code use it without depending on the analytics SDK.
     */
    private static final Logger logger = Logger.getLogger("SecureStorageAnalyticsHelper");
    public SecureStorageAnalyticsHelper() {}

    public static void logUserProperty(String name, String value) {
        // NoClassDefFoundError is caught as well, so missing logging classes at runtime cannot
        // break the calling secure storage code.
        try {
            logger.info("SecureStorageAnalyticsHelper",
                    "setUserProperty: " + name + "=" + value);
        } catch (Exception | NoClassDefFoundError e) {
            // Do nothing - cannot log Analytics
        }
    }

    public static void logEvent(String category, String action, Bundle params) {
        try {
            logger.info("SecureStorageAnalyticsHelper",
                    "logEvent: " + category + "," + action + "," + params);
        } catch (Exception | NoClassDefFoundError e) {
            // Do nothing - cannot log Analytics
        }
    }
}

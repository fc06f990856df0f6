/*
 * Forwards each static call, with its arguments unchanged, to the same-named static method of
 * AnalyticsCore. AnalyticsHelper in this package is the caller shown, and it adds parameters to
 * event bundles before they reach this class.
 */
package com.pelvaro.sdk.analytics.api;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.analytics.AnalyticsCore;

/**
 * AnalyticsAPI passes calls and parameters on to the core analytics library.
 */
class AnalyticsAPI {
    /**
     * Every member is static, so there is nothing to construct.
     */
    protected AnalyticsAPI() {}

    /**
     * Synchronized on the class, as setUserProperty is, so these two calls cannot run at once; the
     * other forwards take no lock.
     */
    protected static synchronized void setInstance(Context context, AnalyticsProvider analyticsProvider) {
        AnalyticsCore.setInstance(context, analyticsProvider);
    }

    protected static void setClientId(String id) {
        AnalyticsCore.setClientId(id);
    }
    protected static synchronized void setUserProperty(String name, String value) {
        AnalyticsCore.setUserProperty(name, value);
    }
    protected static void setCommonParams(Bundle params) {
        AnalyticsCore.setCommonParams(params);
    }
    protected static void logEvent(String category, String action, Bundle text) {
        AnalyticsCore.logEvent(category, action, text);
    }
}

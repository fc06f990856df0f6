/*
 * Forwards diagnostic data to an analytics API found by reflection on each call, so callers run
 * the same way whether or not that API can be reached. reportTunnelState turns an EventData into
 * string entries and sends them through logEvent under a fixed category and action.
 * sendCommonParams passes a Bundle straight through. No state is kept between calls.
 */
package com.pelvaro.mvpn.diagnostics;

import android.os.Bundle;

import com.pelvaro.mvpn.event.EventData;

import java.lang.reflect.Method;

public class AnalyticsReporter {
    // The analytics API is resolved reflectively; any failure is ignored.
    private static Method findAnalyticsMethod(String name, Class<?>... parameterTypes) throws Exception {
        // getDeclaredMethod matches only a method declared on that class itself with exactly these
        // parameter types, and a missing class or method throws to the caller.
        return Class.forName("com.pelvaro.sdk.analytics.api.AnalyticsAPI").getDeclaredMethod(name, parameterTypes);
    }

    public static void sendCommonParams(Bundle bundle) {
        try {
            Method findAnalyticsMethod = findAnalyticsMethod("setCommonParams", Bundle.class);
            findAnalyticsMethod.setAccessible(true);
            // The null receiver means the target is called as a static method.
            findAnalyticsMethod.invoke(null, bundle);
        } catch (Exception e) {
        }
    }

    public static void reportTunnelState(EventData eventData) {
        // A null eventData sends nothing at all.
        if (eventData != null) {
            Bundle bundle = new Bundle();
            // A missing status code or state leaves its keys out, so an empty bundle can still be
            // logged.
            if (eventData.getStatusCode() != null) {
                bundle.putString("TunnelResponse", eventData.getStatusCode().name());
            }
            if (eventData.getState() != null) {
                // Booleans are stored as the strings "true" or "false".
                bundle.putString("TunnelRunning", Boolean.toString(eventData.getState().isMitmSocketListening()));
                bundle.putString("SessionExpired", Boolean.toString(eventData.getState().isNsgCookieExpired()));
            }
            logEvent("MAM", "TunnelStateChange", bundle);
        }
    }

    public static void logEvent(String category, String action, Bundle bundle) {
        try {
            Method findAnalyticsMethod = findAnalyticsMethod("logEvent", String.class, String.class, Bundle.class);
            findAnalyticsMethod.setAccessible(true);
            findAnalyticsMethod.invoke(null, category, action, bundle);
        } catch (Exception e) {
        }
    }
}

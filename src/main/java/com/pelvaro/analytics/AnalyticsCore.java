/*
 * Holds all state in static fields guarded by the class lock, so each public method is
 * synchronized. setInstance has to run first: until then sProvider is null, so logEvent drops
 * events with a warning, setClientId does nothing and user properties are only buffered. Firebase
 * gets the user id, properties and events directly, with the action as a param. Any other non-null
 * provider takes the Google Analytics path, where the buffered properties and the event params are
 * merged into one sorted map before being split into dimensions and a label.
 */
package com.pelvaro.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvaro.sdk.analytics.api.AnalyticsProvider;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsCustomDimension;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The SDK's analytics core: sends events and user properties to the provider chosen by
 * setInstance. Common params and, for Google Analytics, user properties are added to every event.
 * For Google Analytics, params named like a custom dimension go as that dimension and the rest as
 * the event label ("name=value;...").
 */
public final class AnalyticsCore {

	private static final Logger logger = Logger.getLogger("AnalyticsCore");
	/**
	 * Firebase logEvent takes only a name and a bundle, so the action travels as this param.
	 */
	private static final String PARAM_ACTION = "action";

	private static Context sContext;
	private static AnalyticsProvider sProvider;
	/**
	 * Filled by setCommonParams; later keys overwrite earlier ones, and nothing removes them.
	 */
	private static final Bundle sCommonParams = new Bundle();
	private static final Map<String, String> sUserProperties = new HashMap<>();

	private AnalyticsCore() {
	}

	public static synchronized void setInstance(Context context, AnalyticsProvider provider) {
		// Keeping the application context stops this static field from holding an Activity; the
		// given context is used if it has none.
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		sProvider = provider;
	}

	public static synchronized void setClientId(String id) {
		if (sProvider == AnalyticsProvider.FIREBASE) {
			FirebaseAnalytics.getInstance(sContext).setUserId(id);
		} else if (sProvider == AnalyticsProvider.GOOGLE_ANALYTICS) {
			GoogleAnalyticsAPI api = GoogleAnalyticsAPI.getNullableInstance();
			if (api != null) {
				api.setGA4ClientId(id);
			}
		}
	}

	public static synchronized void setUserProperty(String name, String value) {
		if (sProvider == AnalyticsProvider.FIREBASE) {
			FirebaseAnalytics.getInstance(sContext).setUserProperty(name, value);
		} else {
			// Any provider other than Firebase, null included, buffers the property for the Google
			// Analytics path of logEvent.
			sUserProperties.put(name, value);
		}
	}

	public static synchronized void setCommonParams(Bundle params) {
		if (params != null) {
			sCommonParams.putAll(params);
		}
	}

	public static synchronized void logEvent(String category, String action, Bundle params) {
		// A copy, so per-event params override common ones without changing sCommonParams.
		Bundle event = new Bundle(sCommonParams);
		if (params != null) {
			event.putAll(params);
		}
		if (sProvider == AnalyticsProvider.FIREBASE) {
			event.putString(PARAM_ACTION, action);
			FirebaseAnalytics.getInstance(sContext).logEvent(category, event);
			return;
		}
		// A null provider skips the lookup, so the event is dropped below.
		GoogleAnalyticsAPI api = sProvider == null ? null : GoogleAnalyticsAPI.getNullableInstance();
		if (api == null) {
			logger.warning("No analytics provider, event dropped: " + category + "/" + action);
			return;
		}
		// The TreeMap keeps keys sorted, and event params overwrite user properties of the same
		// name: {tier=gold} plus event {screen=home} gives {screen=home, tier=gold}.
		Map<String, String> values = new TreeMap<>(sUserProperties);
		for (String key : event.keySet()) {
			values.put(key, String.valueOf(event.get(key)));
		}
		Map<GoogleAnalyticsCustomDimension, String> dimensions = new HashMap<>();
		for (GoogleAnalyticsCustomDimension dimension : GoogleAnalyticsCustomDimension.values()) {
			// Names match with whitespace removed, so a dimension named "App Version" takes key
			// "AppVersion"; removing the entry keeps it out of the label.
			String value = values.remove(dimension.getName().replaceAll("\\s", ""));
			if (value != null) {
				dimensions.put(dimension, value);
			}
		}
		// With the example above this builds "screen=home;tier=gold"; an empty label is sent as
		// null.
		StringBuilder label = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (label.length() > 0) {
				label.append(';');
			}
			label.append(entry.getKey()).append('=').append(entry.getValue());
		}
		api.saveEventHitWithCustomDimension(category, action, 0, label.length() == 0 ? null : label.toString(),
				dimensions, false);
	}
}

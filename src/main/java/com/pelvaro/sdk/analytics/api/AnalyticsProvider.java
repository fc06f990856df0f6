package com.pelvaro.sdk.analytics.api;

/**
 * Where AnalyticsCore sends the SDK's events.
 */
public enum AnalyticsProvider {
	FIREBASE,
	GOOGLE_ANALYTICS
}

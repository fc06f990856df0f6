package com.pelvaro.sdk.googleanalytics.api;

import android.content.Context;

import com.pelvaro.sdk.analytics.service.GoogleAnalyticsImpl;
import com.pelvaro.sdk.googleanalytics.exception.GoogleAnalyticsException;

import java.util.Map;

/**
 * Google Analytics (GA4 Measurement Protocol) hits from the SDK. The implementation queues the hits
 * and uploads them in batches.
 */
public abstract class GoogleAnalyticsAPI {

	protected boolean isShutdown = false;

	/**
	 * @return the API, or null when it could not be set up
	 */
	public static GoogleAnalyticsAPI initialize(Context context, String clientId) {
		return GoogleAnalyticsImpl.initialize(context, clientId);
	}

	/**
	 * @return the API when it was initialized and is not shut down, otherwise null
	 */
	public static GoogleAnalyticsAPI getNullableInstance() {
		try {
			GoogleAnalyticsAPI api = GoogleAnalyticsImpl.requireInstance();
			return api.isShutdown ? null : api;
		} catch (GoogleAnalyticsException e) {
			return null;
		}
	}

	public abstract void saveEventHit(String eventCategory, String eventFullName, int eventDuration,
			String productCode);

	public abstract void saveEventHitWithCustomDimension(String eventCategory, String eventFullName,
			int eventDuration, String productCode, GoogleAnalyticsCustomDimension cd4, String value4,
			boolean reportUccIdentity);

	public abstract void saveEventHitWithCustomDimension(String messageName, String eventName, int messageValue,
			String messageLabel, Map<GoogleAnalyticsCustomDimension, String> dimensions, boolean reportUccIdentity);

	public abstract void saveScreenViewHit(String appImplementationName);

	public abstract void saveTimingHit(String timingCategory, String name, long value, String sampleLabel);

	public abstract void saveTimingHit(String timingCategory, String name, long value, String sampleLabel,
			boolean reportUccIdentity);

	public abstract void saveTimingHitWithCustomDimension(String timingCategory, String name, long value,
			String sampleLabel, GoogleAnalyticsCustomDimension cd4, String value4, boolean reportUccIdentity);

	public abstract String getGA4ClientId();

	public abstract void setGA4ClientId(String clientId);

	public abstract String logThirdPartyFramework();

	public abstract void tagThirdPartyFramework(String framework);

	public abstract void shutdown();
}

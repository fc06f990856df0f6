package com.pelvaro.sdk.googleanalytics.api;

/**
 * Custom dimensions a hit can carry, under the key "cd" + index. The upload sends each under its
 * name (whitespace removed) as a user property.
 */
public enum GoogleAnalyticsCustomDimension {
	MAM_AGENT("1", "MAM Agent"),
	APP_STATE("2", "App State"),
	TUNNEL_STATE("3", "Tunnel State"),
	CLIENT_ID("10", "Client ID");

	private final String index;
	private final String name;

	GoogleAnalyticsCustomDimension(String index, String name) {
		this.index = index;
		this.name = name;
	}

	public String getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}
}

package com.pelvaro.sdk.googleanalytics.exception;

/**
 * The analytics module could not be set up or reached.
 */
public class GoogleAnalyticsException extends Exception {
	public GoogleAnalyticsException(String message) {
		super(message);
	}
}

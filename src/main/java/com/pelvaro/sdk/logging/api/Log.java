package com.pelvaro.sdk.logging.api;

/**
 * Static shortcuts over the SDK logger for callers that only have a tag.
 */
public final class Log {

	private Log() {
	}

	public static void w(String tag, String message) {
		Logger.getLogger(tag).warning(message);
	}
}

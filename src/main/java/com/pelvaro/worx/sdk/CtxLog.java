package com.pelvaro.worx.sdk;

import android.content.Context;

import java.io.File;

/**
 * The app's diagnostic log sink. Entries are handed to the native library "ctxlog", which writes
 * them to the app's log file; when the library cannot be loaded, Logger.isNativeLibFailure() is
 * true and the SDK loggers write to the platform log instead.
 */
public final class CtxLog {

	public static final int PERF_EVENT_TYPE_TIMESTAMP = 1;

	private static final boolean sNativeLibLoaded;

	static {
		boolean loaded;
		try {
			System.loadLibrary("ctxlog");
			loaded = true;
		} catch (UnsatisfiedLinkError | SecurityException e) {
			loaded = false;
		}
		sNativeLibLoaded = loaded;
	}

	private CtxLog() {
	}

	public static boolean isNativeLibLoaded() {
		return sNativeLibLoaded;
	}

	/**
	 * Opens the log file under the app's files folder.
	 */
	public static void initialize(Context context, boolean append) {
		if (sNativeLibLoaded) {
			nativeInitialize(new File(context.getFilesDir(), "logs").getAbsolutePath(), append);
		}
	}

	/** A name/value pair written once into the log header. */
	public static void setAttribute(String name, String value) {
		if (sNativeLibLoaded) {
			nativeSetAttribute(name, value);
		}
	}

	public static void Debug(String tag, int level, String message) {
		if (sNativeLibLoaded) {
			nativeLog(tag, level, message);
		} else {
			android.util.Log.println(android.util.Log.DEBUG, tag, message);
		}
	}

	public static void Debug(String tag, int level, String message, Throwable t) {
		Debug(tag, level, message + '\n' + android.util.Log.getStackTraceString(t));
	}

	public static void PerfEventWithMsg(String message, int severity, String payload, int eventType, long duration,
			String sessionId) {
		if (sNativeLibLoaded) {
			nativePerfEvent(message, severity, payload, eventType, duration, sessionId);
		}
	}

	private static native void nativeInitialize(String logDir, boolean append);

	private static native void nativeSetAttribute(String name, String value);

	private static native void nativeLog(String tag, int level, String message);

	private static native void nativePerfEvent(String message, int severity, String payload, int eventType,
			long duration, String sessionId);
}

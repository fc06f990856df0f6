package com.pelvaro.sdk.logging.intercept;

/**
 * Lets the host app see SDK log entries before they reach the native log sink. An interceptor that
 * returns true consumes the entry.
 */
public final class LogInterceptor {

	public interface Interceptor {
		boolean onLog(int priority, String tag, String message, Throwable t);
	}

	private static volatile Interceptor sInterceptor;

	private LogInterceptor() {
	}

	/** Null removes the interceptor. */
	public static void setInterceptor(Interceptor interceptor) {
		sInterceptor = interceptor;
	}

	/**
	 * @param priority platform log priority (android.util.Log)
	 * @return true when the entry was consumed
	 */
	public static boolean intercept(int priority, String tag, String message, Throwable t) {
		Interceptor interceptor = sInterceptor;
		return interceptor != null && interceptor.onLog(priority, tag, message, t);
	}
}

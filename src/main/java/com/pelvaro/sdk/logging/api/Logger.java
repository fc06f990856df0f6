/*
 * Defines the logging contract the SDK codes against: levels critical through debug10, each with
 * four overloads (message, tag, throwable), generic log(level, ...) overloads, and trace methods
 * that carry a session id and a payload. getLogger hands out a TaggedLogger, and getLoggerLevel
 * maps level numbers to platform priorities. enter and exit build method traces on top of the
 * subclass's debug10, using the protected tag.
 */
package com.pelvaro.sdk.logging.api;

import com.pelvaro.sdk.logging.core.TaggedLogger;
import com.pelvaro.worx.sdk.CtxLog;

import java.util.Arrays;

/**
 * Base of the SDK loggers. Level numbers: critical 1, error 2, warning 3, info 4, detail 5,
 * debugN N + 5. Entries go to the native log sink (CtxLog), or to the platform log when the sink's
 * library could not be loaded.
 */
public abstract class Logger {

	/**
	 * The tag that enter and exit pass to debug10; this class never assigns it, so it stays null
	 * unless a subclass sets it.
	 */
	protected String tag;
	/** E-mail addresses and web URLs in messages are masked while this is on. */
	protected boolean piiMaskingEnabled = true;

	/**
	 * Which object comes back, and whether repeated calls with one tag share it, is decided by
	 * TaggedLogger.forTag.
	 */
	public static Logger getLogger(String tag) {
		return TaggedLogger.forTag(tag);
	}

	/**
	 * True when CtxLog reports that its native library is not loaded; per the class doc, entries
	 * then go to the platform log.
	 */
	public static boolean isNativeLibFailure() {
		return !CtxLog.isNativeLibLoaded();
	}

	/**
	 * The platform log priority (android.util.Log) for a level number.
	 */
	public static int getLoggerLevel(int level) {
		// Example: level 3 gives WARN and 5 gives DEBUG. Every other value, including 0, negatives
		// and the debug levels 6 to 15, falls to VERBOSE, so all debugN levels share one platform
		// priority.
		switch (level) {
			case 1: return android.util.Log.ASSERT;
			case 2: return android.util.Log.ERROR;
			case 3: return android.util.Log.WARN;
			case 4: return android.util.Log.INFO;
			case 5: return android.util.Log.DEBUG;
			default: return android.util.Log.VERBOSE;
		}
	}

	/**
	 * Each level has the same four overloads: message only, with tag, with tag and throwable, and
	 * with throwable. The subclass decides which tag a message-only call uses.
	 */
	public abstract void critical(String message);
	public abstract void critical(String tag, String message);
	public abstract void critical(String tag, String message, Throwable t);
	public abstract void critical(String message, Throwable t);

	public abstract void error(String message);
	public abstract void error(String tag, String message);
	public abstract void error(String tag, String message, Throwable t);
	public abstract void error(String message, Throwable t);

	public abstract void warning(String message);
	public abstract void warning(String tag, String message);
	public abstract void warning(String tag, String message, Throwable t);
	public abstract void warning(String message, Throwable t);

	public abstract void info(String message);
	public abstract void info(String tag, String message);
	public abstract void info(String tag, String message, Throwable t);
	public abstract void info(String message, Throwable t);

	public abstract void detail(String message);
	public abstract void detail(String tag, String message);
	public abstract void detail(String tag, String message, Throwable t);
	public abstract void detail(String message, Throwable t);

	/**
	 * debug1 to debug10 are level numbers 6 to 15 in the numbering above.
	 */
	public abstract void debug1(String message);
	public abstract void debug1(String tag, String message);
	public abstract void debug1(String tag, String message, Throwable t);
	public abstract void debug1(String message, Throwable t);

	public abstract void debug2(String message);
	public abstract void debug2(String tag, String message);
	public abstract void debug2(String tag, String message, Throwable t);
	public abstract void debug2(String message, Throwable t);

	public abstract void debug3(String message);
	public abstract void debug3(String tag, String message);
	public abstract void debug3(String tag, String message, Throwable t);
	public abstract void debug3(String message, Throwable t);

	public abstract void debug4(String message);
	public abstract void debug4(String tag, String message);
	public abstract void debug4(String tag, String message, Throwable t);
	public abstract void debug4(String message, Throwable t);

	public abstract void debug5(String message);
	public abstract void debug5(String tag, String message);
	public abstract void debug5(String tag, String message, Throwable t);
	public abstract void debug5(String message, Throwable t);

	public abstract void debug6(String message);
	public abstract void debug6(String tag, String message);
	public abstract void debug6(String tag, String message, Throwable t);
	public abstract void debug6(String message, Throwable t);

	public abstract void debug7(String message);
	public abstract void debug7(String tag, String message);
	public abstract void debug7(String tag, String message, Throwable t);
	public abstract void debug7(String message, Throwable t);

	public abstract void debug8(String message);
	public abstract void debug8(String tag, String message);
	public abstract void debug8(String tag, String message, Throwable t);
	public abstract void debug8(String message, Throwable t);

	public abstract void debug9(String message);
	public abstract void debug9(String tag, String message);
	public abstract void debug9(String tag, String message, Throwable t);
	public abstract void debug9(String message, Throwable t);

	public abstract void debug10(String message);
	public abstract void debug10(String tag, String message);
	public abstract void debug10(String tag, String message, Throwable t);
	public abstract void debug10(String message, Throwable t);

	/**
	 * Java prefers fixed-arity overloads, so log(level, "a", "b") reaches the tag/message overload
	 * and not the format overload with "b" as an argument. A Throwable last argument likewise
	 * picks an overload that takes it.
	 */
	public abstract void log(int level, String message);
	public abstract void log(int level, String tag, String message);
	public abstract void log(int level, String tag, String message, Throwable t);
	public abstract void log(int level, String tag, String message, Object... args);
	public abstract void log(int level, String message, Throwable t);
	public abstract void log(int level, String format, Object... args);

	/**
	 * Only these four levels have a trace form, with the session id and payload passed apart from
	 * the message.
	 */
	public abstract void traceCritical(String message, String sessionId, String payload);
	public abstract void traceError(String message, String sessionId, String payload);
	public abstract void traceWarning(String message, String sessionId, String payload);
	public abstract void traceInfo(String message, String sessionId, String payload);

	/** Method entry trace at debug10, with the arguments. */
	public void enter(String method, Object... args) {
		// deepToString also prints nested arrays, so enter("f", 1, new int[]{2}) logs "enter f[1,
		// [2]]", and a call with no arguments logs "enter f[]".
		this.debug10(this.tag, "enter " + method + Arrays.deepToString(args));
	}

	/**
	 * exit("m") binds here rather than to the varargs overload, giving "exit m" with no brackets.
	 */
	public void exit(String method) {
		this.debug10(this.tag, "exit " + method);
	}

	/** Method exit trace at debug10, with the results. */
	public void exit(String method, Object... results) {
		// Example: exit("m", 7) logs "exit m[7]".
		this.debug10(this.tag, "exit " + method + Arrays.deepToString(results));
	}
}

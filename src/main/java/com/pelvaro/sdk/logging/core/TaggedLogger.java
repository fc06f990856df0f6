package com.pelvaro.sdk.logging.core;

import android.util.Patterns;

import citrix.android.util.Log;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.logging.intercept.LogInterceptor;
import com.pelvaro.worx.sdk.CtxLog;

/**
 * All level methods end in log(int, String, String, Throwable) with a fixed level number: critical
 * 1, error 2, warning 3, info 4, detail 5, and debugN sends N + 5, so debug1 is 6 and debug10 is
 * 15. Overloads without a tag argument use the tag passed to forTag.
 */
public class TaggedLogger extends Logger {
	private TaggedLogger(String tag) {
		this.tag = tag;
	}

	/**
	 * Each call builds a new logger and nothing is cached, so two calls with the same tag return
	 * distinct instances.
	 */
	public static TaggedLogger forTag(String tag) {
		return new TaggedLogger(tag);
	}
	
	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#critical(java.lang.String)
	 */
	@Override
	public void critical(String message) {
		this.critical(this.tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#critical(java.lang.String, java.lang.String)
	 */
	@Override
	public void critical(String tag, String message) {
		this.critical(tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#critical(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void critical(String tag, String message, Throwable t) {
		this.log(1, tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#critical(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void critical(String message, Throwable t) {
		this.critical(this.tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug1(java.lang.String)
	 */
	@Override
	public void debug1(String message) {
		this.debug1(this.tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug1(java.lang.String, java.lang.String)
	 */
	@Override
	public void debug1(String tag, String message) {
		this.debug1(tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug1(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug1(String tag, String message, Throwable t) {
		this.log(6, tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug1(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug1(String message, Throwable t) {
		this.debug1(this.tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug2(java.lang.String)
	 */
	@Override
	public void debug2(String message) {
		this.debug2(this.tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug2(java.lang.String, java.lang.String)
	 */
	@Override
	public void debug2(String tag, String message) {
		this.debug2(tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug2(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug2(String tag, String message, Throwable t) {
		this.log(7, tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug2(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug2(String message, Throwable t) {
		this.debug2(this.tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug3(java.lang.String)
	 */
	@Override
	public void debug3(String message) {
		this.debug3(this.tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug3(java.lang.String, java.lang.String)
	 */
	@Override
	public void debug3(String tag, String message) {
		this.debug3(tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug3(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug3(String tag, String message, Throwable t) {
		this.log(8, tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug3(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug3(String message, Throwable t) {
		this.debug3(this.tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug4(java.lang.String)
	 */
	@Override
	public void debug4(String message) {
		this.debug4(this.tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug4(java.lang.String, java.lang.String)
	 */
	@Override
	public void debug4(String tag, String message) {
		this.debug4(tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug4(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug4(String tag, String message, Throwable t) {
		this.log(9, tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug4(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug4(String message, Throwable t) {
		this.debug4(this.tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug5(java.lang.String)
	 */
	@Override
	public void debug5(String message) {
		this.debug5(this.tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug5(java.lang.String, java.lang.String)
	 */
	@Override
	public void debug5(String tag, String message) {
		this.debug5(tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug5(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug5(String tag, String message, Throwable t) {
		this.log(10, tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug5(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug5(String message, Throwable t) {
		this.debug5(this.tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug6(java.lang.String)
	 */
	@Override
	public void debug6(String message) {
		this.debug6(this.tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug6(java.lang.String, java.lang.String)
	 */
	@Override
	public void debug6(String tag, String message) {
		this.debug6(tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug6(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug6(String tag, String message, Throwable t) {
		this.log(11, tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug6(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug6(String message, Throwable t) {
		this.debug6(this.tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug7(java.lang.String)
	 */
	@Override
	public void debug7(String message) {
		this.debug7(this.tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug7(java.lang.String, java.lang.String)
	 */
	@Override
	public void debug7(String tag, String message) {
		this.debug7(tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug7(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug7(String tag, String message, Throwable t) {
		this.log(12, tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug7(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug7(String message, Throwable t) {
		this.debug7(this.tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug8(java.lang.String)
	 */
	@Override
	public void debug8(String message) {
		this.debug8(this.tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug8(java.lang.String, java.lang.String)
	 */
	@Override
	public void debug8(String tag, String message) {
		this.debug8(tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug8(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug8(String tag, String message, Throwable t) {
		this.log(13, tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug8(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug8(String message, Throwable t) {
		this.debug8(this.tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug9(java.lang.String)
	 */
	@Override
	public void debug9(String message) {
		this.debug9(this.tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug9(java.lang.String, java.lang.String)
	 */
	@Override
	public void debug9(String tag, String message) {
		this.debug9(tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug9(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug9(String tag, String message, Throwable t) {
		this.log(14, tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug9(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug9(String message, Throwable t) {
		this.debug9(this.tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug10(java.lang.String)
	 */
	@Override
	public void debug10(String message) {
		this.debug10(this.tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug10(java.lang.String, java.lang.String)
	 */
	@Override
	public void debug10(String tag, String message) {
		this.debug10(tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug10(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug10(String tag, String message, Throwable t) {
		this.log(15, tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#debug10(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug10(String message, Throwable t) {
		this.debug10(this.tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#detail(java.lang.String)
	 */
	@Override
	public void detail(String message) {
		this.detail(this.tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#detail(java.lang.String, java.lang.String)
	 */
	@Override
	public void detail(String tag, String message) {
		this.detail(tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#detail(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void detail(String tag, String message, Throwable t) {
		this.log(5, tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#detail(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void detail(String message, Throwable t) {
		this.detail(this.tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#error(java.lang.String)
	 */
	@Override
	public void error(String message) {
		this.error(this.tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#error(java.lang.String, java.lang.String)
	 */
	@Override
	public void error(String tag, String message) {
		this.error(tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#error(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void error(String tag, String message, Throwable t) {
		this.log(2, tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#error(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void error(String message, Throwable t) {
		this.error(this.tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#info(java.lang.String)
	 */
	@Override
	public void info(String message) {
		this.info(this.tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#info(java.lang.String, java.lang.String)
	 */
	@Override
	public void info(String tag, String message) {
		this.info(tag, message, null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#info(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void info(String tag, String message, Throwable t) {
		this.log(4, tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#info(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void info(String message, Throwable t) {
		this.info(this.tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#log(int, java.lang.String)
	 */
	@Override
	public void log(int level, String message) {
		// With three arguments this resolves to log(int, String, String) rather than the varargs
		// overload, so message is never treated as a format string here.
		this.log(level, this.tag, message);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#log(int, java.lang.String, java.lang.String)
	 */
	@Override
	public void log(int level, String tag, String message) {
		// The cast is required. With a bare null, both the Throwable overload and the Object...
		// overload apply and neither is more specific, so the call would not compile.
		this.log(level, tag, message, (Throwable)null);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#log(int, java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void log(int level, String tag, String message, Throwable t) {
        // NoSuchMethodError is swallowed silently. Any other Exception prints only the message to
        // stderr, without tag, level or throwable. If masking has already run, the printed text is
        // the masked one.
        try {
        	// When masking is on, email addresses become <EMAIL@ADDRESS> and web URLs become
        	// <URL>. Emails are replaced first because the URL pattern also matches bare host
        	// names and would otherwise rewrite the domain part of an address. A null message
        	// makes matcher throw NullPointerException, which lands in the catch below.
        	if ( this.piiMaskingEnabled ) {
        		message = Patterns.EMAIL_ADDRESS.matcher(message).replaceAll("<EMAIL@ADDRESS>");
                message = Patterns.WEB_URL.matcher(message).replaceAll("<URL>");
        	}
            // Without the native library, output goes to the platform log at the priority
            // getLoggerLevel gives. The stack trace is written as a second entry with the same
            // priority and tag.
            if (Logger.isNativeLibFailure()) { // no supporting native lib
                Log.println(Logger.getLoggerLevel(level), tag, message);
                if (t != null) {
                    Log.println(Logger.getLoggerLevel(level), tag, Log.getStackTraceString(t));
                }
            } else {
                // The interceptor receives the level converted by getLoggerLevel, while CtxLog
                // receives the raw number. A true return means the interceptor consumed the entry,
                // and CtxLog is skipped.
                if (!LogInterceptor.intercept(Logger.getLoggerLevel(level), tag, message, t)) {
                    if (t == null) {
                        CtxLog.Debug(tag, level, message);
                    } else {
                        CtxLog.Debug(tag, level, message, t);
                    }
                }
            }
        } catch (NoSuchMethodError err) {
        	// A logging method missing on this device is ignored.
        } catch (Exception e) {
            // Fall back to stderr on any logging failure
            System.err.println(message);
        }
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#log(int, java.lang.String, java.lang.String, java.lang.Object[])
	 */
	@Override
	public void log(int level, String tag, String message, Object... args) {
		// Formatting comes before masking so that values substituted from args are masked too.
		// Formatting runs outside the catch, so exceptions such as IllegalFormatException from a
		// mismatched format reach the caller. The logging below uses the same catch as the
		// Throwable overload; CtxLog.Debug itself falls back to the platform log without the
		// native library.
		message = String.format(message, args);
		try {
		if ( this.piiMaskingEnabled ) {
    		message = Patterns.EMAIL_ADDRESS.matcher(message).replaceAll("<EMAIL@ADDRESS>");
            message = Patterns.WEB_URL.matcher(message).replaceAll("<URL>");
    	}
        // Entries from this path carry no throwable. A true return from the interceptor suppresses
        // CtxLog.
        if (!LogInterceptor.intercept(Logger.getLoggerLevel(level), tag, message, null)) {
            CtxLog.Debug(tag, level, message);
        }
		} catch (NoSuchMethodError err) {
			// A logging method missing on this device is ignored.
		} catch (Exception e) {
			// Fall back to stderr on any logging failure
			System.err.println(message);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#log(int, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void log(int level, String message, Throwable t) {
		this.log(level, this.tag, message, t);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.logging.api.Logger#log(int, java.lang.String, java.lang.Object[])
	 */
	@Override
	public void log(int level, String format, Object... args) {
		// Passing args on as an array selects the varargs overload, so format is expanded with
		// args. A call like log(level, "a", "b") binds to log(int, String tag, String message)
		// instead, not to this method.
		this.log(level, this.tag, format, args);
	}

    /**
     * The trace methods bypass masking and the interceptor and go straight to CtxLog as timestamp
     * performance events. Their severity numbers match critical 1 through info 4. Message and
     * payload are passed unmasked.
     */
    @Override
    public void traceCritical(String message, String sessionId, String payload) {
        CtxLog.PerfEventWithMsg(message, 1, payload, CtxLog.PERF_EVENT_TYPE_TIMESTAMP, 0, sessionId);
    }
    @Override
    public void traceError(String message, String sessionId, String payload) {
        CtxLog.PerfEventWithMsg(message, 2, payload, CtxLog.PERF_EVENT_TYPE_TIMESTAMP, 0, sessionId);
    }
    @Override
    public void traceWarning(String message, String sessionId, String payload) {
        CtxLog.PerfEventWithMsg(message, 3, payload, CtxLog.PERF_EVENT_TYPE_TIMESTAMP, 0, sessionId);
    }
    @Override
    public void traceInfo(String message, String sessionId, String payload) {
        CtxLog.PerfEventWithMsg(message, 4, payload, CtxLog.PERF_EVENT_TYPE_TIMESTAMP, 0, sessionId);
    }

	@Override
	public void warning(String tag, String message) {
		this.warning(tag, message, null);
	}

	@Override
	public void warning(String tag, String message, Throwable t) {
		this.log(3, tag, message, t);
	}

	@Override
	public void warning(String message, Throwable t) {
		this.warning(this.tag, message, t);
	}

	@Override
	public void warning(String message) {
		this.warning(this.tag, message, null);
	}
}

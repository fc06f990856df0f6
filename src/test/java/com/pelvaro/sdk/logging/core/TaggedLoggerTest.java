/*
 * Sends entries through the logging stack and checks where they land: the level each keeps, the
 * masking of e-mail addresses and URLs, and the interceptor's place before the sink. The
 * interceptor is static state, so each test sets its own and it is reset to null afterwards.
 */
package com.pelvaro.sdk.logging.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.logging.intercept.LogInterceptor;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TaggedLoggerTest {

    @After
    public void clearInterceptor() {
        LogInterceptor.setInterceptor(null);
    }

    /**
     * Entries are masked and keep their level: with the native sink they pass the interceptor (at the
     * platform priority) and are written by CtxLog with their level number; without it they go to the
     * platform log at that priority.
     */
    @Test
    public void levelsAndMaskingReachTheSink() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // CtxLog is set up before the Logger is obtained, so the native sink, if it loads, writes
        // under this context's files directory.
        CtxLog.initialize(context, false);
        // Clears earlier output so that index 0 of the tag's log is this test's first entry.
        ShadowLog.clear();
        List<String> seen = new ArrayList<>();
        LogInterceptor.setInterceptor((priority, tag, message, t) -> {
            seen.add(priority + " " + tag + " " + message);
            // Returning false lets the entry go on to the sink after the interceptor has seen it.
            return false;
        });
        Logger logger = Logger.getLogger("Tagged");

        // Both the address and the URL are replaced by placeholders before any sink sees the text.
        logger.error("sign-in failed for jane@corp.example at https://store.corp.example/auth");
        // enter logs the method name followed by its arguments in brackets, at VERBOSE.
        logger.enter("refresh", "a", 2);

        // Which sink is checked depends on whether the native library loaded; each branch asserts
        // the same masked text.
        if (Logger.isNativeLibFailure()) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tagged");
            assertEquals(Log.ERROR, logs.get(0).type);
            assertEquals("sign-in failed for <EMAIL@ADDRESS> at <URL>", logs.get(0).msg);
            assertEquals(Log.VERBOSE, logs.get(1).type);
            assertEquals("enter refresh[a, 2]", logs.get(1).msg);
        } else {
            assertEquals(Log.ERROR + " Tagged sign-in failed for <EMAIL@ADDRESS> at <URL>", seen.get(0));
            assertEquals(Log.VERBOSE + " Tagged enter refresh[a, 2]", seen.get(1));
            // CtxLog writes to logs/ctxlog.txt under the app's files directory.
            String written = new String(Files.readAllBytes(
                    new File(context.getFilesDir(), "logs/ctxlog.txt").toPath()), StandardCharsets.UTF_8);
            // The file line carries CtxLog's level number rather than the platform priority: L2
            // for the error entry and L15 for the enter entry.
            assertTrue(written.contains("LOG L2 Tagged sign-in failed for <EMAIL@ADDRESS> at <URL>"));
            assertTrue(written.contains("LOG L15 Tagged enter refresh[a, 2]"));
        }
    }

    /** The interceptor sees the formatted, masked entry at the platform priority and may consume it. */
    @Test
    public void interceptorReceivesFormattedMaskedEntries() {
        List<String> seen = new ArrayList<>();
        LogInterceptor.setInterceptor((priority, tag, message, t) -> {
            seen.add(priority + " " + tag + " " + message);
            // Returning true consumes the entry, so nothing reaches the platform log.
            return true;
        });

        // Level 3 reaches the interceptor as WARN. The arguments are formatted into the pattern
        // first, so the address inside them is masked too.
        TaggedLogger.forTag("Fmt").log(3, "Fmt", "user %s, %d tries", "bob@corp.example", 3);

        assertEquals(1, seen.size());
        assertEquals(Log.WARN + " Fmt user <EMAIL@ADDRESS>, 3 tries", seen.get(0));
        // No entry for the tag mentions the message, which shows the consumed entry went no
        // further.
        assertFalse(ShadowLog.getLogsForTag("Fmt").stream().anyMatch(item -> item.msg.contains("tries")));
    }
}

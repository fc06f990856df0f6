package com.pelvaro.sdk.logging.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.logging.intercept.LogInterceptor;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TaggedLoggerTest {

    @After
    public void clearInterceptor() {
        LogInterceptor.setInterceptor(null);
    }

    /** Without the native sink the entries go to the platform log, at their level's priority and masked. */
    @Test
    public void levelsAndMaskingReachThePlatformLog() {
        ShadowLog.clear();
        Logger logger = Logger.getLogger("Tagged");
        assertTrue(Logger.isNativeLibFailure());

        logger.error("sign-in failed for jane@corp.example at https://store.corp.example/auth");
        logger.info("Other", "plain");
        logger.enter("refresh", "a", 2);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tagged");
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("sign-in failed for <EMAIL@ADDRESS> at <URL>", logs.get(0).msg);
        assertEquals(Log.VERBOSE, logs.get(1).type);
        assertEquals("enter refresh[a, 2]", logs.get(1).msg);
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("Other").get(0).type);
    }

    /** The interceptor sees the formatted, masked entry at the platform priority and may consume it. */
    @Test
    public void interceptorReceivesFormattedMaskedEntries() {
        List<String> seen = new ArrayList<>();
        LogInterceptor.setInterceptor((priority, tag, message, t) -> {
            seen.add(priority + " " + tag + " " + message);
            return true;
        });

        TaggedLogger.forTag("Fmt").log(3, "Fmt", "user %s, %d tries", "bob@corp.example", 3);

        assertEquals(1, seen.size());
        assertEquals(Log.WARN + " Fmt user <EMAIL@ADDRESS>, 3 tries", seen.get(0));
    }
}

package com.pelvaro.unleash;

import android.content.Context;

import com.pelvaro.browser.launchdarkly.FeatureFlags;

import java.lang.reflect.Field;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The flag service's client keeps the flags it last fetched as long as the JVM: tests that turn a flag on
 * serve it from a loopback server to a fresh client (as the app's refresh fetches it), and clear the client
 * afterwards, so the next test reads each flag's default.
 */
public final class ServedFlags {

    private ServedFlags() {
    }

    public static void clear() throws Exception {
        Field instance = UnleashServiceImpl.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The flag (its key) served on; the server answers this fetch first. */
    public static void serveOn(Context context, MockWebServer server, String flag) throws Exception {
        clear();
        server.enqueue(new MockResponse().setBody("{\"toggles\":[{\"name\":\"" + flag + "\",\"enabled\":true}]}"));
        System.setProperty(UnleashServiceImpl.ENDPOINT_SETTING, "http://127.0.0.1:" + server.getPort());
        try {
            FeatureFlags.updateFeatureFlags(context, false);
        } finally {
            System.clearProperty(UnleashServiceImpl.ENDPOINT_SETTING);
        }
    }
}

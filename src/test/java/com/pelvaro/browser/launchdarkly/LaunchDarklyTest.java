/*
 * Serves both the LaunchDarkly evaluation and the Unleash toggles from one mock server, chosen by
 * request path, and runs AsyncTasks inline so that init finishes within the call. The test
 * registers a change listener for the blob-download flag and then runs init. It checks that only
 * flags the browser knows are saved as Feature rows and that the instance reports the saved value.
 * The listener must have seen one change and a successful refresh.
 */
package com.pelvaro.browser.launchdarkly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.database.Feature;
import com.pelvaro.launchdarkly.LaunchDarklyProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** LaunchDarkly.init at the app's start: the flags fetched, filtered, kept in the browser's provider, listeners told. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class LaunchDarklyTest {
    private final MockWebServer flagService = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Each AsyncTask runs synchronously on the calling thread; reset in tearDown puts the
        // default executor back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A dispatcher answers by path rather than from a FIFO queue, so it does not matter in
        // what order the two clients send their requests.
        flagService.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // the LaunchDarkly evaluation, and the Unleash update that init runs beside it
                return new MockResponse().setBody(request.getPath().startsWith("/msdk/evalx/user")
                        ? "{\"cxm-117321-blob-download\":{\"value\":false},\"not-a-browser-feature\":{\"value\":true}}"
                        : "{\"toggles\":[]}");
            }
        });
        flagService.start();
        String url = "http://127.0.0.1:" + flagService.getPort();
        System.setProperty("pelvaro.launchdarkly.endpoint", url);
        // Both clients are sent to the same server, whose dispatcher tells their requests apart.
        System.setProperty("pelvaro.unleash.endpoint", url);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("pelvaro.launchdarkly.endpoint");
        System.clearProperty("pelvaro.unleash.endpoint");
        ShadowPausedAsyncTask.reset();
        flagService.shutdown();
    }

    @Test
    public void init_savesTheKnownFlagsAndTellsTheListeners() {
        Application app = RuntimeEnvironment.getApplication();
        List<Object> changes = new ArrayList<>();
        List<LaunchDarklyProvider.RefreshResult> refreshes = new ArrayList<>();
        LaunchDarkly.addFeatureChangeCallback("cxm-117321-blob-download", new LaunchDarkly.LaunchDarklyFeatureChangeListener() {
            @Override public void onChange(Object value) { changes.add(value); }
            @Override public void onLaunchDarklyRefreshComplete(LaunchDarklyProvider.RefreshResult result) { refreshes.add(result); }
        });

        LaunchDarkly.init(app, true);

        Map<String, Feature> saved = Feature.getFeatures(app);
        assertEquals(Boolean.FALSE, saved.get("cxm-117321-blob-download").getFeatureValue());
        // The served key that is not a browser feature is dropped rather than stored.
        assertFalse(saved.containsKey("not-a-browser-feature"));
        assertEquals(Boolean.FALSE, LaunchDarkly.getInstance(app).getFeatureValue("cxm-117321-blob-download"));
        // One value change reaches the listener; refreshes may hold several results, so the test
        // only requires SUCCESS to be among them.
        assertEquals(1, changes.size());
        assertTrue(refreshes.contains(LaunchDarklyProvider.RefreshResult.SUCCESS));
    }
}

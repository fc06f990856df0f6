/*
 * Points the flag service client at a loopback MockWebServer through the ENDPOINT_SETTING system
 * property and checks one full update cycle. The cycle covers the fetch request's path, query and
 * Authorization header, the filtering of unknown toggles, the saved copy in secure storage,
 * listener notifications, the cache window and a failed forced refresh.
 */
package com.pelvaro.unleash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnleashServiceImplTest {

    private final MockWebServer flagService = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        flagService.start();
        // Set before the service is created and cleared in tearDown, so later tests do not fetch
        // from this test's port after the server has shut down.
        System.setProperty(UnleashServiceImpl.ENDPOINT_SETTING, "http://127.0.0.1:" + flagService.getPort());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(UnleashServiceImpl.ENDPOINT_SETTING);
        flagService.shutdown();
    }

    /**
     * The app's features are fetched with the key, unknown ones filtered out, saved and read back;
     * listeners hear of the changed values; within the cache timeout nothing is fetched, and a failed
     * forced fetch keeps the values.
     */
    @Test
    public void updateFeaturesFetchesFiltersSavesAndTellsListeners() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UnleashServiceImpl service = UnleashServiceImpl.getInstance(context);
        List<String> changes = new ArrayList<>();
        // Each change is recorded as "name=value", so a test can check both which feature changed
        // and its new value.
        UnleashServiceImpl.addFeatureChangeListener((name, value) -> changes.add(name + "=" + value));

        // Two toggles are app features and carry extra fields (variant, impression_data) that must
        // not stop parsing; the third is unknown to the app.
        flagService.enqueue(new MockResponse().setBody("{\"toggles\":["
                + "{\"name\":\"cxm-117321-blob-download\",\"enabled\":false,\"variant\":{\"name\":\"disabled\",\"enabled\":false}},"
                + "{\"name\":\"CXM-102575-fido-support\",\"enabled\":true,\"impression_data\":false},"
                + "{\"name\":\"not-a-browser-feature\",\"enabled\":true}]}"));
        assertTrue(service.updateFeatures(context, false));

        RecordedRequest request = flagService.takeRequest(5, TimeUnit.SECONDS);
        Uri url = Uri.parse(request.getPath());
        // The fetch must use the frontend "all" path, the app's package as appName, and the fixed
        // client key header.
        assertEquals("/api/frontend/all", url.getPath());
        assertEquals(context.getPackageName(), url.getQueryParameter("appName"));
        assertEquals("secureweb-android-production:YOUR_UNLEASH_CLIENT_KEY", request.getHeader("Authorization"));

        assertEquals(Boolean.FALSE, service.getFeatureValue("cxm-117321-blob-download"));
        assertEquals(Boolean.TRUE, service.getFeatureValue("CXM-102575-fido-support"));
        // An unknown toggle is dropped, so it reads as null rather than its served true.
        assertNull(service.getFeatureValue("not-a-browser-feature"));
        // Both kept features count as changes on the first fetch, including the one served as
        // false; the filtered toggle adds none.
        assertEquals(2, changes.size());
        assertTrue(changes.contains("CXM-102575-fido-support=true"));
        // Reads back the copy saved under "UnleashFeatures", showing that the fetched values were
        // persisted as well as held in memory.
        JSONObject saved = com.pelvaro.sdk.securestorage.api.SecureStorageAPI.getInstance()
                .getJsonObject(context, UnleashJsonWrapper.buildCreator(), "UnleashFeatures", 0);
        assertFalse(saved.getBoolean("cxm-117321-blob-download"));

        // within the cache timeout: no request
        assertTrue(service.updateFeatures(context, false));
        // A second non-forced call inside the cache timeout still reports success but sends no
        // request, so the count stays 1.
        assertEquals(1, flagService.getRequestCount());

        // a forced refresh that fails keeps what was fetched
        flagService.enqueue(new MockResponse().setResponseCode(500));
        // A forced refresh answered with 500 reports false; the values already fetched stay and no
        // listener is called.
        assertFalse(service.updateFeatures(context, true));
        assertEquals(Boolean.TRUE, service.getFeatureValue("CXM-102575-fido-support"));
        assertEquals(2, changes.size());
    }
}

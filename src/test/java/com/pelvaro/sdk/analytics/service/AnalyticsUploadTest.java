package com.pelvaro.sdk.analytics.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.pelvaro.analytics.AnalyticsCore;
import com.pelvaro.sdk.analytics.api.AnalyticsHelper;
import com.pelvaro.sdk.analytics.api.AnalyticsProvider;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest {

    private final MockWebServer endpoint = new MockWebServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        endpoint.start();
        System.setProperty("pelvaro.analytics.endpoint", "http://127.0.0.1:" + endpoint.getPort());
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The core's common params and user properties and the service's worker live as long as the
     * JVM: they are cleared, and the worker (stopped by each test) is let end.
     */
    @After
    public void tearDown() throws Exception {
        System.clearProperty("pelvaro.analytics.endpoint");
        endpoint.shutdown();
        Field commonParams = AnalyticsCore.class.getDeclaredField("sCommonParams");
        commonParams.setAccessible(true);
        ((Bundle) commonParams.get(null)).clear();
        Field userProperties = AnalyticsCore.class.getDeclaredField("sUserProperties");
        userProperties.setAccessible(true);
        ((Map<?, ?>) userProperties.get(null)).clear();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("AnalyticsSvc".equals(thread.getName())) {
                thread.join(10000);
            }
        }
    }

    /**
     * As the MAM client sets analytics up: the SDK's own helper takes the events and user
     * properties, and the service uploads them, and a timing, to the Measurement Protocol endpoint.
     */
    @Test
    public void sdkHelperEventsAreUploaded() throws Exception {
        endpoint.enqueue(new MockResponse().setResponseCode(204));

        GoogleAnalyticsAPI api = GoogleAnalyticsAPI.initialize(context, "client-2");
        AnalyticsHelper.setClientId("client-2");
        AnalyticsHelper.setInstance(context, AnalyticsProvider.GOOGLE_ANALYTICS);
        AnalyticsHelper.setUserProperty("Tenant", "acme");
        AnalyticsHelper.logEvent(AnalyticsHelper.CATEGORY_MAM, AnalyticsHelper.EVENT_LAUNCH, null);

        RecordedRequest request = endpoint.takeRequest(10, TimeUnit.SECONDS);
        endpoint.enqueue(new MockResponse().setResponseCode(204));
        api.saveTimingHit("Startup", "ColdStart", 120, null);
        api.shutdown();
        RecordedRequest timing = endpoint.takeRequest(10, TimeUnit.SECONDS);
        JSONObject timed = new JSONObject(timing.getBody().readUtf8()).getJSONArray("events").getJSONObject(0);
        assertEquals("Startup", timed.getString("name"));
        assertEquals("120", timed.getJSONObject("params").getString("event_value"));
        JSONObject batch = new JSONObject(request.getBody().readUtf8());
        assertEquals("client-2", batch.getString("client_id"));
        JSONObject event = batch.getJSONArray("events").getJSONObject(0);
        assertEquals("MAM", event.getString("name"));
        assertEquals("MamLaunch", event.getJSONObject("params").getString("event_action"));
        String label = event.getJSONObject("params").getString("event_label");
        assertTrue(label, label.contains("SDK_AppCore_Version=") && label.contains("Tenant=acme"));
    }

    private static void awaitWorkerSleeping() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if ("AnalyticsSvc".equals(thread.getName()) && thread.getState() == Thread.State.TIMED_WAITING) {
                    return;
                }
            }
            Thread.sleep(100);
        }
    }

    /**
     * Events logged while offline are queued; when the service stops it uploads them as JSON
     * batches of at most 25 events each, with the event's dimensions as user properties.
     */
    @Test
    public void queuedEventsAreUploadedInBatches() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        endpoint.enqueue(new MockResponse().setResponseCode(204));
        endpoint.enqueue(new MockResponse().setResponseCode(204));
        endpoint.enqueue(new MockResponse().setResponseCode(204));

        GoogleAnalyticsImpl api = GoogleAnalyticsImpl.initialize(context, "client-1");
        AnalyticsCore.setInstance(context, AnalyticsProvider.GOOGLE_ANALYTICS);
        Bundle common = new Bundle();
        common.putString("SDK_Core_Version", "25.1.0");
        AnalyticsCore.setCommonParams(common);
        for (int i = 0; i < 51; i++) {
            Bundle params = new Bundle();
            params.putString("MAMAgent", "SecureHub");
            AnalyticsCore.logEvent("MAM", "MamLaunch-" + i, params);
        }

        // the worker found no network on its first pass and now waits for the next one
        awaitWorkerSleeping();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setDefaultNetworkActive(true);
        api.shutdown();

        RecordedRequest first = endpoint.takeRequest(10, TimeUnit.SECONDS);
        RecordedRequest second = endpoint.takeRequest(10, TimeUnit.SECONDS);
        RecordedRequest third = endpoint.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", first.getMethod());
        assertTrue(first.getPath().startsWith("/mp/collect?measurement_id=G-XXXXXXXXXX&api_secret="));
        JSONObject batch = new JSONObject(first.getBody().readUtf8());
        JSONArray events = batch.getJSONArray("events");
        assertEquals(25, events.length());
        assertEquals("MAM", events.getJSONObject(0).getString("name"));
        assertEquals("SDK_Core_Version=25.1.0",
                events.getJSONObject(0).getJSONObject("params").getString("event_label"));
        assertEquals("client-1", batch.getString("client_id"));
        assertEquals("SecureHub",
                batch.getJSONObject("user_properties").getJSONObject("MAMAgent").getString("value"));
        assertEquals(25, new JSONObject(second.getBody().readUtf8()).getJSONArray("events").length());
        assertEquals(1, new JSONObject(third.getBody().readUtf8()).getJSONArray("events").length());
    }
}

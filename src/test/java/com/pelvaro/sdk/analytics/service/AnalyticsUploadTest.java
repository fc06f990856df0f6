package com.pelvaro.sdk.analytics.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.pelvaro.analytics.AnalyticsCore;
import com.pelvaro.sdk.analytics.api.AnalyticsProvider;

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

    @After
    public void tearDown() throws Exception {
        System.clearProperty("pelvaro.analytics.endpoint");
        endpoint.shutdown();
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
     * batches of at most 25 events, with the event's dimensions as user properties.
     */
    @Test
    public void queuedEventsAreUploadedInBatches() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        endpoint.enqueue(new MockResponse().setResponseCode(204));
        endpoint.enqueue(new MockResponse().setResponseCode(204));

        GoogleAnalyticsImpl api = GoogleAnalyticsImpl.initialize(context, "client-1");
        AnalyticsCore.setInstance(context, AnalyticsProvider.GOOGLE_ANALYTICS);
        Bundle common = new Bundle();
        common.putString("SDK_Core_Version", "25.1.0");
        AnalyticsCore.setCommonParams(common);
        for (int i = 0; i < 26; i++) {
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
        assertEquals(1, new JSONObject(second.getBody().readUtf8()).getJSONArray("events").length());
    }
}

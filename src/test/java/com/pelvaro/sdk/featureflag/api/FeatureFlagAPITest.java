package com.pelvaro.sdk.featureflag.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.pelvaro.sdk.featureflag.model.FeaturesV2Features;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FeatureFlagAPITest {

    private final MockWebServer flagService = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        flagService.start();
        System.setProperty("pelvaro.featureflags.endpoint", "http://127.0.0.1:" + flagService.getPort());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("pelvaro.featureflags.endpoint");
        flagService.shutdown();
    }

    /**
     * Flags are fetched with the user and device properties, kept for a day and read back; a failed
     * fetch, or a body that is not the flags, keeps the flags fetched before.
     */
    @Test
    public void refreshFetchesCachesAndKeepsFlagsOnFailure() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FeatureFlagAPI.initialize(context);
        assertTrue(FeatureFlagAPI.isExpired(context));
        assertEquals(FeatureFlagStatus.DISABLED, FeatureFlagAPI.getFeatureFlag(context, "mitm.certificate.enable"));

        flagService.enqueue(new MockResponse().setBody(
                "{\"toggles\":[{\"name\":\"mitm.certificate.enable\",\"enabled\":true},{\"name\":\"x.beta\",\"enabled\":false}]}"));
        Bundle policy = new Bundle();
        policy.putString("userId", "u-7");
        policy.putString("customerId", "cust-1");
        long before = System.currentTimeMillis();
        assertTrue(FeatureFlagAPI.refreshFeatureFlags(context, policy, "Intune", "Provisioned"));

        RecordedRequest request = flagService.takeRequest(5, TimeUnit.SECONDS);
        Uri url = Uri.parse(request.getPath());
        assertEquals("/api/frontend/all", url.getPath());
        assertEquals("u-7", url.getQueryParameter("UserId"));
        assertEquals("cust-1", url.getQueryParameter("CustomerId"));
        assertEquals("Managed", url.getQueryParameter("ManagementMode"));
        assertEquals("Intune", url.getQueryParameter("ManagedBy"));
        assertEquals("android-mamsdk-production:YOUR_FEATURE_FLAG_SECRET", request.getHeader("Authorization"));

        assertEquals(FeatureFlagStatus.ENABLED, FeatureFlagAPI.getFeatureFlag(context, "mitm.certificate.enable"));
        assertEquals(FeatureFlagStatus.DISABLED, FeatureFlagAPI.getFeatureFlags(context).get("x.beta"));
        assertFalse(FeatureFlagAPI.isExpired(context));
        long expiry = FeaturesV2Features.load(context).getExpiryTime();
        assertTrue(expiry >= before + TimeUnit.DAYS.toMillis(1) && expiry <= System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));

        flagService.enqueue(new MockResponse().setResponseCode(503).setBody("down"));
        assertFalse(FeatureFlagAPI.refreshFeatureFlags(context, policy, "Intune", "Provisioned"));
        assertEquals(FeatureFlagStatus.ENABLED, FeatureFlagAPI.getFeatureFlag(context, "mitm.certificate.enable"));
        flagService.enqueue(new MockResponse().setBody("<html>maintenance</html>"));
        assertFalse(FeatureFlagAPI.refreshFeatureFlags(context, policy, "Intune", "Provisioned"));
        assertEquals(FeatureFlagStatus.ENABLED, FeatureFlagAPI.getFeatureFlag(context, "mitm.certificate.enable"));
    }

    /** A region with no three-letter code, such as Latin America (419), is sent with an empty Locale. */
    @Test
    @Config(qualifiers = "b+es+419")
    public void refreshSendsEmptyLocaleForRegionWithoutThreeLetterCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FeatureFlagAPI.initialize(context);
        flagService.enqueue(new MockResponse().setBody(
                "{\"toggles\":[{\"name\":\"mitm.certificate.enable\",\"enabled\":true}]}"));
        Bundle policy = new Bundle();
        policy.putString("userId", "u-7");
        assertTrue(FeatureFlagAPI.refreshFeatureFlags(context, policy, "Intune", "Provisioned"));

        Uri url = Uri.parse(flagService.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals("419", url.getQueryParameter("Country"));
        assertEquals("es", url.getQueryParameter("Language"));
        assertEquals("", url.getQueryParameter("Locale"));
        assertEquals(FeatureFlagStatus.ENABLED, FeatureFlagAPI.getFeatureFlag(context, "mitm.certificate.enable"));
    }
}

/*
 * Points the Unleash client at a local mock server through a system property, so each flag fetch
 * is a real HTTP request the tests can count. One test serves two toggles. It checks that the
 * matching switches follow them while unserved switches keep their own defaults. Another marks the
 * app as a FedRAMP customer at the agent and expects no request and the built-in values. The last
 * test checks what the application's start scheduled: the unique flag worker and the periodic
 * LaunchDarkly job.
 */
package com.pelvaro.browser.launchdarkly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.featureflag.FeatureFlagWorker;
import com.pelvaro.stubs.agent.MamAgentProvider;
import com.pelvaro.unleash.ServedFlags;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The browser's feature switches over the Unleash flags, the FedRAMP bypass, and the refresh scheduled at the app's start. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class FeatureFlagsTest {
    /**
     * A new test instance, and so a new server, is created for each test, so the request count
     * starts at 0.
     */
    private final MockWebServer flagService = new MockWebServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        flagService.start();
        // The loopback address and the server's ephemeral port keep the fetch local; tearDown
        // clears the property again.
        System.setProperty("pelvaro.unleash.endpoint", "http://127.0.0.1:" + flagService.getPort());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("pelvaro.unleash.endpoint");
        flagService.shutdown();
        // ServedFlags.clear() is static, so the flags served in one test would otherwise still be
        // there in the next.
        ServedFlags.clear();
    }

    @Test
    public void updateFeatureFlags_switchesReadTheServedFlagsElseTheirDefaults() throws Exception {
        flagService.enqueue(new MockResponse().setBody("{\"toggles\":["
                + "{\"name\":\"cxm-117321-blob-download\",\"enabled\":false},"
                + "{\"name\":\"cxm-117536-automatically-open-downloaded-files\",\"enabled\":true}]}"));
        // One update call makes exactly one request, and the switches read right after it already
        // see the served values, so the fetch has finished when the call returns.
        FeatureFlags.updateFeatureFlags(app, false);

        assertEquals(1, flagService.getRequestCount());
        assertFalse(FeatureFlags.isBlobDownloadEnabled());
        assertTrue(FeatureFlags.isAutomaticallyOpenDownloadedFiles());
        // not served: each switch's own default
        assertFalse(FeatureFlags.isGAVerboseEventsEnabled());
        assertTrue(FeatureFlags.isFidoEnabled());
    }

    @Test
    public void fedRampCustomer_noFetchAndTheBuiltInValues() {
        PackageInfo agentApp = new PackageInfo();
        agentApp.packageName = MamAgentProvider.PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(agentApp);
        MamAgentProvider agent = Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY);
        Bundle properties = new Bundle();
        properties.putString("FEDRAMP_CUSTOMER", "true");
        Bundle info = new Bundle();
        info.putBundle("ClientProperties", properties);
        agent.call("putAppInfo", app.getPackageName(), info);

        FeatureFlags.updateFeatureFlags(app, false);

        assertEquals(0, flagService.getRequestCount());
        // The built-in values are not the same as the unserved defaults: the FIDO switch is true
        // when unserved in the test above but false here.
        assertTrue(FeatureFlags.isLocationPermissionWorkAroundEnabled());
        assertFalse(FeatureFlags.isFidoEnabled());
        assertFalse(FeatureFlags.isBlobDownloadEnabled());
    }

    @Test
    public void appStart_schedulesTheFlagWorkerAndTheLaunchDarklyJob() throws Exception {
        // Nothing is set up in this test: the work and the job come from
        // MobileBrowserApplication's start, which runs because of the Config annotation.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(FeatureFlagWorker.WORKER_NAME).get();
        assertEquals(1, work.size());
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(LDJobService.class.getName(), job.getService().getClassName());
        // The job is expected to be the first pending one and to repeat every
        // LAUNCH_DARKLY_FEATURE_REFRESH_TIME milliseconds.
        assertEquals(LaunchDarkly.LAUNCH_DARKLY_FEATURE_REFRESH_TIME, job.getIntervalMillis());
    }
}

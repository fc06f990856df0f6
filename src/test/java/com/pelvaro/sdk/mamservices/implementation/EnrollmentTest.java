package com.pelvaro.sdk.mamservices.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelvaro.sdk.mamservices.api.EnrollmentProgress;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.api.MAMServicesCallback;
import com.pelvaro.sdk.mamservices.api.MAMServicesResponse;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;
import com.pelvaro.stubs.mam.MamServerStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MamServerStandIn server;
    private final List<EnrollmentProgress> progress = new ArrayList<>();
    private final List<MAMServicesResponse> responses = new ArrayList<>();
    private final MAMServicesCallback callback = new MAMServicesCallback() {
        @Override
        public void onComplete(MAMServicesResponse response) {
            responses.add(response);
        }

        @Override
        public void onProgressUpdate(EnrollmentProgress p) {
            progress.add(p);
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new MamServerStandIn("service-token", context.getPackageName());
        server.trustOnThisMachine();
    }

    @After
    public void tearDown() throws Exception {
        MAMServices.discardInstance(context);
        server.stop();
    }

    private MAMServices services() {
        return MAMServices.getInstance(context, server.getFqdn());
    }

    @Test
    public void enrollmentRunsItsStepsAndRegistersTheDevice() {
        MAMServices services = services();
        services.enroll(context, "service-token", null, callback);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, responses.size());
        assertNull(responses.get(0).getMamServicesException());
        EnrollmentConfig config = responses.get(0).getEnrollmentConfig();
        assertTrue(server.getRegisteredDevices().containsKey(config.getDeviceId()));
        assertEquals("corp", config.getAthenaAuthDomain());
        assertEquals("app-1", services.getAppState().getAppResourceId());
        EnrollmentProgress last = progress.get(progress.size() - 1);
        assertEquals(EnrollmentProgress.Status.SUCCESS, last.status);
        assertEquals(8, last.stepsCompleted);
        // the enrollment is kept for the next start
        assertEquals(config.getDeviceId(), EnrollmentConfig.load(context).getDeviceId());

        server.setPolicies("<policies><DisableCookies>true</DisableCookies></policies>");
        assertEquals("true", services.getPoliciesDoc("service-token", config.getDeviceId(), null, null)
                .getPoliciesDoc().getPolicyValue("DisableCookies"));

        // unenrolment: the server forgets the device, the app its enrollment
        services.unenroll(context, "service-token", config.getDeviceId(), null);
        assertTrue(server.getRegisteredDevices().isEmpty());
        assertNull(EnrollmentConfig.load(context).getDeviceId());
    }

    @Test
    public void enrollmentWithoutCallbackAnswersAtOnce() {
        MAMServicesResponse response = services().enroll(context, "service-token", null, null);
        assertTrue(server.getRegisteredDevices().containsKey(response.getEnrollmentConfig().getDeviceId()));
    }

    @Test
    public void aStepAskedForAuthenticationStopsTheEnrollment() {
        services().enroll(context, "expired-token", null, callback);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, responses.size());
        assertNotNull(responses.get(0).getMamServicesException().getAuthChallengeHeaderString());
        assertEquals(EnrollmentProgress.Status.TOKEN_REQUIRED, progress.get(progress.size() - 1).status);
        assertEquals(0, server.getRegisteredDevices().size());
    }
}

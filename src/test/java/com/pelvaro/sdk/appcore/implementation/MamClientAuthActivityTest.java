package com.pelvaro.sdk.appcore.implementation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.api.MamSdkSingletons;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.securehub.SecureHubMamClient;
import com.pelvaro.stubs.agent.MamAgentProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MamClientAuthActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() throws Exception {
        // MamSdkSingletons keeps state across tests in the same JVM, so it is cleared after each
        // one.
        MamSdkSingletons.clear();
    }

    @Test
    public void policiesRefreshGoesThroughTheAgentsSignInScreen() {
        PackageInfo agentApp = new PackageInfo();
        agentApp.packageName = MamAgentProvider.PACKAGE;
        // Registering the package makes the package manager report the agent app as installed.
        shadowOf(app.getPackageManager()).installPackage(agentApp);
        MamAgentProvider agent = Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY);
        Bundle info = new Bundle();
        info.putString("Policies", "<policies><SecurityGroup>sales</SecurityGroup></policies>");
        // Seeds the provider with a first policies document for this app's package; the callback
        // is later expected to carry the policies from the activity result instead.
        agent.call("putAppInfo", app.getPackageName(), info);

        IMamClient client = SecureHubMamClient.initializeFromSecureHub(app);
        final List<MamSdkResults> answers = new ArrayList<>();
        // Both outcomes add to the same list, so the size check below catches a missing answer as
        // well as a duplicate one.
        client.refreshPolicies(app, new MamSdkCallback() {
            @Override public void onSuccess(MamSdkResults results) { answers.add(results); }
            @Override public void onFailure(MamSdkResults results) { answers.add(results); }
        });

        // The refresh opens MamClientAuthActivity first, not the agent's screen directly.
        Intent trampoline = shadowOf(app).getNextStartedActivity();
        assertEquals(MamClientAuthActivity.class.getName(), trampoline.getComponent().getClassName());
        MamClientAuthActivity activity = Robolectric.buildActivity(MamClientAuthActivity.class, trampoline).setup().get();
        // The trampoline activity starts the agent's own activity for a result.
        Intent toAgent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MamAgentProvider.PACKAGE, toAgent.getComponent().getPackageName());

        // The agent's result carries a new policies XML under the extra Policies; the idle lets
        // the posted callback run.
        shadowOf(activity).receiveResult(toAgent, Activity.RESULT_OK,
                new Intent().putExtra("Policies", "<policies><DisableCookies>true</DisableCookies></policies>"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, answers.size());
        // DisableCookies exists only in the returned document, so this value proves that the
        // result was used, not the seeded app info.
        assertEquals("true", answers.get(0).policies.getPolicyValue("DisableCookies"));
    }
}

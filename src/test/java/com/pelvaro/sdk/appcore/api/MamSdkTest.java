/*
 * Installs MamAgentProvider as the agent app and fills it with app info, account, VPN
 * configuration and a certificate for this package. It then checks that MamSdk picks the
 * SECURE_HUB agent and passes the agent's data through: managed state, URL translation, the
 * gateway FQDN list, tunnel settings, certificate fetch and revoke, and the app-lock state.
 */
package com.pelvaro.sdk.appcore.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.stubs.agent.MamAgentProvider;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MamSdkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void reset() throws Exception {
        MamSdkSingletons.clear();
    }

    @Test
    public void agentManagedAppGoesThroughTheAgentsClient() {
        // The agent package must look installed on the device, and the provider must be registered
        // under AUTHORITY, for the SDK to reach the agent.
        PackageInfo agentApp = new PackageInfo();
        agentApp.packageName = MamAgentProvider.PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(agentApp);
        MamAgentProvider agent = Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY);
        Bundle info = new Bundle();
        info.putString("Policies", "<policies><SecurityGroup>sales</SecurityGroup></policies>");
        info.putSerializable("AppState", MAMAppInfo.AppState.Enable);
        info.putSerializable("SubscriptionState", MAMAppInfo.SubscriptionState.SUBSCRIBED);
        Bundle properties = new Bundle();
        properties.putString("VPNSDK_MODE", "AndroidNative");
        info.putBundle("ClientProperties", properties);
        // App info is keyed by this app's package name; "VPNSDK_MODE" = "AndroidNative" shows up
        // below as VpnSdkMode.ANDROID_NATIVE.
        agent.call("putAppInfo", context.getPackageName(), info);
        Bundle account = new Bundle();
        account.putStringArrayList("agFqdnList", new ArrayList<>(Arrays.asList("gw.corp.example")));
        // The account is stored without a package argument, unlike the app info, VPN configuration
        // and certificate.
        agent.call("putAccount", null, account);
        Bundle vpn = new Bundle();
        // agAddress is a full URL; getAgHost() below returns only its host, "gw.corp.example".
        vpn.putString("agAddress", "https://gw.corp.example");
        vpn.putString("aaacCookie", "cookie-1");
        vpn.putString("splitTunnelMode", "ON");
        // With split tunnelling on, the pattern "*.corp.example" makes "wiki.corp.example" a
        // tunnelled host, as checked below.
        vpn.putStringArrayList("intranetAppsList", new ArrayList<>(Arrays.asList("*.corp.example")));
        agent.call("putVpnConfiguration", context.getPackageName(), vpn);
        Bundle cert = new Bundle();
        // A two-byte payload; only its length is compared after the round trip.
        cert.putByteArray("pkcs12", new byte[] {1, 2});
        agent.call("putCert", context.getPackageName(), cert);

        // initialize runs before getInstance, which gets null args, so the agent found on the
        // device decides the client.
        MamSdk.initialize(context);
        MamSdk sdk = MamSdk.getInstance(context, null);
        assertEquals("SECURE_HUB", MamSdk.getAgent());
        assertTrue(sdk.isManaged());
        assertTrue(MdxWorx.isManaged());
        // A URL on an intranet host comes back with a "ticket=" parameter added.
        assertTrue(sdk.getTranslatedUrl(context, "https://wiki.corp.example/a", false, false).getString("url").contains("ticket="));
        assertEquals(Arrays.asList("gw.corp.example"), sdk.getAGFQDNList(context));

        TunnelConfiguration tunnel = sdk.getTunnelConfiguration();
        assertEquals("gw.corp.example", tunnel.getAgHost());
        assertEquals("cookie-1", tunnel.getCookie());
        assertEquals(com.pelvaro.sdk.appcore.model.VpnSdkMode.ANDROID_NATIVE, tunnel.getVpnSdkMode());
        assertTrue(tunnel.getSplitTunnelRules().shouldTunnel("wiki.corp.example"));

        assertEquals(2, sdk.getCert(context, false).getByteArray("pkcs12").length);
        assertTrue(sdk.revokeCert(context, false, "revoke").getBoolean("result"));
        assertFalse(sdk.isAppLocked());
    }
}

package com.pelvaro.sdk.appcore.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.cem.TunnelConfigs;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.stubs.gateway.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GatewayAuthHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signInSavesTheTunnelConfigurationWhichRefreshes() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn("bearer-1");
        gateway.trustAll();
        MamSdk.initialize(context);
        MamSdkResults results = GatewayAuthHelper.authenticate(gateway.getUrl(), "corp", "https://store.example", "bearer-1");
        assertNull(results.mamSdkException);
        assertNotNull(results.aaacCookie);

        TunnelConfiguration saved = TunnelConfigs.load(context);
        assertEquals("127.0.0.1", saved.getAgHost());
        assertEquals("NSC_AAAC=" + results.aaacCookie, saved.getCookie());
        assertTrue(saved.getSplitTunnelRules() != null && saved.getSplitTunnelRules().shouldTunnel("10.1.2.3"));
        assertTrue(!saved.getSplitTunnelRules().shouldTunnel("news.example"));

        TunnelConfiguration refreshed = saved.refreshTunnelConfiguration(context);
        assertEquals("NSC_AAAC=" + results.aaacCookie, refreshed.getCookie());
        gateway.stop();
    }
}

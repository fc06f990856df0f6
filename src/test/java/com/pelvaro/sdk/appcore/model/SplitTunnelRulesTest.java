/*
 * Checks SplitTunnelRules.shouldTunnel on one configuration built twice, once with split
 * tunnelling ON and once OFF. When ON, intranet subnets, single addresses and name wildcards
 * decide what is tunnelled, and the gateway host is kept out. In both modes, the proxy exclusion
 * list keeps its entries out of the tunnel.
 */
package com.pelvaro.sdk.appcore.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplitTunnelRulesTest {

    private static TunnelConfiguration configuration(SplitTunnelRules.SplitTunnelMode mode) {
        // An anonymous subclass with do-nothing refresh and reset, so only the values set below
        // shape the rules.
        TunnelConfiguration config = new TunnelConfiguration() {
            @Override public TunnelConfiguration refreshTunnelConfiguration(Context context) { return this; }
            @Override public void resetConfig() { }
        };
        config.setAgHost("gw.corp.example");
        config.setNsSplitTunnelMode(mode);
        // The intranet list mixes a CIDR range with a single address.
        config.setNsIntranetIpList(Arrays.asList("10.0.0.0/8", "192.168.1.7"));
        config.setNsIntranetAppList(Arrays.asList("*.corp.example"));
        config.setProxyExclusionList(Arrays.asList("172.16.0.0/12", "*.public.example"));
        return config;
    }

    @Test
    public void subnetsAndExclusionsDecideWhatIsTunnelled() {
        SplitTunnelRules on = new SplitTunnelRules(configuration(SplitTunnelRules.SplitTunnelMode.ON));
        assertTrue(on.shouldTunnel("10.20.30.40"));
        assertTrue(on.shouldTunnel("192.168.1.7"));
        assertFalse(on.shouldTunnel("192.168.1.8"));
        // *.corp.example matches a name ending in .corp.example, such as wiki.corp.example.
        assertTrue(on.shouldTunnel("wiki.corp.example"));
        assertFalse(on.shouldTunnel("news.example"));
        // the gateway itself never goes through the tunnel
        assertFalse(on.shouldTunnel("gw.corp.example"));

        SplitTunnelRules off = new SplitTunnelRules(configuration(SplitTunnelRules.SplitTunnelMode.OFF));
        // With the mode OFF, a host outside every intranet list is still tunnelled.
        assertTrue(off.shouldTunnel("news.example"));
        // exclusions hold even with split tunnelling off
        assertFalse(off.shouldTunnel("172.20.1.1"));
        assertFalse(off.shouldTunnel("cdn.public.example"));
    }
}

package com.pelvaro.sdk.appcore.securehub;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.sdk.appcore.model.PolicyHelper;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.util.ArrayList;

/**
 * The tunnel configuration the enrolment agent gives this app ("getVpnConfiguration": agAddress,
 * aaacCookie, userAgent, splitTunnelMode, intranetAppsList, intranetIpList, proxyExclusionList, fipsMode).
 */
public class VpnTunnelConfiguration extends TunnelConfiguration {

    private static VpnTunnelConfiguration instance;

    public static synchronized VpnTunnelConfiguration getInstance(Context context) {
        if (instance == null) {
            instance = new VpnTunnelConfiguration();
        }
        return instance;
    }

    /** True once the agent gave a gateway and its session cookie. */
    public boolean isValid() {
        return getAgAddress() != null && getCookie() != null;
    }

    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context) {
        Bundle data = SecureHubBridge.call(context, "getVpnConfiguration", context.getPackageName(), null);
        if (data == null) {
            return this;
        }
        String agAddress = data.getString("agAddress");
        setAgAddress(agAddress);
        setAgHost(agAddress == null ? null : Uri.parse(agAddress).getHost());
        setCookie(data.getString("aaacCookie"));
        setUserAgent(data.getString("userAgent"));
        setManagementMode(PolicyHelper.ManagementMode.SDKApp);
        setMvpnNetworkAccess(PolicyHelper.MamSdkMvpnNetworkAccess.MvpnNetworkAccessTunneledWebSSO);
        setNsSplitTunnelMode(SplitTunnelRules.SplitTunnelMode.fromString(data.getString("splitTunnelMode")));
        setNsIntranetAppList(orEmpty(data.getStringArrayList("intranetAppsList")));
        setNsIntranetIpList(orEmpty(data.getStringArrayList("intranetIpList")));
        setProxyExclusionList(data.getStringArrayList("proxyExclusionList"));
        setFipsMode(data.getBoolean("fipsMode"));
        setSplitTunnelRules(new SplitTunnelRules(this));
        return this;
    }

    private static ArrayList<String> orEmpty(ArrayList<String> list) {
        return list == null ? new ArrayList<String>() : list;
    }

    @Override
    public void resetConfig() {
        setCookie(null);
    }
}

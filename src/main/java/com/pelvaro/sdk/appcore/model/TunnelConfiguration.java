package com.pelvaro.sdk.appcore.model;

import android.content.Context;

import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * What the micro-VPN needs to tunnel the app's traffic: the gateway (address, host, session
 * cookie), the management policies, the split-tunnel lists and mode, and the exclusions. The
 * exclusion list holds domains and IPv4 addresses or ranges; it is read back split into the two.
 * It is kept in secure storage as JSON (toJSONObject, and readJSONObject to load it back).
 */
public abstract class TunnelConfiguration implements ExtJsonObject.IObjectWriter {

    public static final String KEY_TUNNEL_CONFIGURATION = "TunnelConfiguration";

    private static final Pattern IPV4_ROUTE = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}(/\\d{1,2})?$");

    private String agAddress;
    private String agHost;
    private String cookie;
    private String userAgent;
    private List<String> xmsReverseExcludedDomainList;
    private List<String> xmsBackgroundServices;
    private PolicyHelper.ManagementMode managementMode;
    private PolicyHelper.MamSdkMvpnNetworkAccess mvpnNetworkAccess;
    private List<String> nsIntranetIpList;
    private List<String> nsSuffixList;
    private SplitTunnelRules.SplitTunnelMode nsSplitTunnelMode;
    private List<String> nsIntranetAppList;
    private SplitTunnelRules splitTunnelRules;
    private VpnSdkMode vpnSdkMode = VpnSdkMode.APACHE_HTTP;
    private List<String> proxyExclusionList = new ArrayList<>();
    private boolean fipsMode;

    public TunnelConfiguration() {
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        ExtJsonObject json = new ExtJsonObject();
        json.put("agAddress", agAddress);
        json.put("agHost", agHost);
        json.put("cookie", cookie);
        json.put("userAgent", userAgent);
        json.putListString("xmsReverseExcludedDomainList", xmsReverseExcludedDomainList);
        json.putListString("xmsBackgroundServices", xmsBackgroundServices);
        json.put("managementMode", managementMode == null ? null : managementMode.name());
        json.put("mvpnNetworkAccess", mvpnNetworkAccess == null ? null : mvpnNetworkAccess.name());
        json.putListString("nsIntranetIpList", nsIntranetIpList);
        json.putListString("nsSuffixList", nsSuffixList);
        json.put("nsSplitTunnelMode", nsSplitTunnelMode == null ? null : nsSplitTunnelMode.name());
        json.putListString("nsIntranetAppList", nsIntranetAppList);
        json.put("vpnSdkMode", vpnSdkMode.name());
        json.putListString("proxyExclusionList", proxyExclusionList);
        json.put("fipsMode", fipsMode);
        return json;
    }

    /** Loads what toJSONObject wrote; the split-tunnel rules are built again from it. */
    public void readJSONObject(ExtJsonObject json) {
        agAddress = json.optString("agAddress", null);
        agHost = json.optString("agHost", null);
        cookie = json.optString("cookie", null);
        userAgent = json.optString("userAgent", null);
        xmsReverseExcludedDomainList = json.optArrayListString("xmsReverseExcludedDomainList");
        xmsBackgroundServices = json.optArrayListString("xmsBackgroundServices");
        String mode = json.optString("managementMode", null);
        managementMode = mode == null ? null : PolicyHelper.ManagementMode.valueOf(mode);
        String access = json.optString("mvpnNetworkAccess", null);
        mvpnNetworkAccess = access == null ? null : PolicyHelper.MamSdkMvpnNetworkAccess.valueOf(access);
        nsIntranetIpList = json.optArrayListString("nsIntranetIpList");
        nsSuffixList = json.optArrayListString("nsSuffixList");
        nsSplitTunnelMode = SplitTunnelRules.SplitTunnelMode.fromString(json.optString("nsSplitTunnelMode", null));
        nsIntranetAppList = json.optArrayListString("nsIntranetAppList");
        vpnSdkMode = VpnSdkMode.valueOf(json.optString("vpnSdkMode", VpnSdkMode.APACHE_HTTP.name()));
        setProxyExclusionList(json.optArrayListString("proxyExclusionList"));
        fipsMode = json.optBoolean("fipsMode");
        splitTunnelRules = new SplitTunnelRules(this);
    }

    /** Asks the configuration's source for a fresh configuration. */
    public abstract TunnelConfiguration refreshTunnelConfiguration(Context context) throws MamSdkException;

    /** Forgets the session state (cookie) the configuration holds. */
    public abstract void resetConfig();

    /** The exclusion list of the client properties (TUNNEL_EXCLUDE_DOMAINS, comma separated). */
    public List<String> getVpnExclusionListFromProperties(Map<String, String> vpnProperties) {
        List<String> list = new ArrayList<>();
        String value = vpnProperties == null ? null : vpnProperties.get("TUNNEL_EXCLUDE_DOMAINS");
        if (value != null) {
            for (String entry : value.split("[,;]")) {
                if (!entry.trim().isEmpty()) {
                    list.add(entry.trim());
                }
            }
        }
        return list;
    }

    /** VPNSDK_MODE "AndroidNative" (any case, trimmed) gives ANDROID_NATIVE, anything else APACHE_HTTP. */
    public VpnSdkMode getVpnSdkModeFromProperties(Map<String, String> vpnProperties) {
        String mode = vpnProperties == null ? null : vpnProperties.get("VPNSDK_MODE");
        if (mode != null && "androidnative".equals(mode.toLowerCase(Locale.ROOT).trim())) {
            return VpnSdkMode.ANDROID_NATIVE;
        }
        return VpnSdkMode.APACHE_HTTP;
    }

    public boolean isWebSSO() {
        return mvpnNetworkAccess == PolicyHelper.MamSdkMvpnNetworkAccess.MvpnNetworkAccessTunneledWebSSO;
    }

    public boolean isFipsMode() {
        return fipsMode;
    }

    public void setFipsMode(boolean fipsMode) {
        this.fipsMode = fipsMode;
    }

    /** The IPv4 addresses and ranges of the exclusion list. */
    public List<String> getTunnelExcludeIpList() {
        List<String> list = new ArrayList<>();
        for (String entry : proxyExclusionList) {
            if (entry != null && IPV4_ROUTE.matcher(entry).matches()) {
                list.add(entry);
            }
        }
        return list;
    }

    /** The domains of the exclusion list. */
    public List<String> getTunnelExcludeDomainList() {
        List<String> list = new ArrayList<>();
        for (String entry : proxyExclusionList) {
            if (entry != null && !IPV4_ROUTE.matcher(entry).matches()) {
                list.add(entry);
            }
        }
        return list;
    }

    /** The gateway itself: traffic to it never goes through the tunnel. */
    public List<String> getInternalTunnelExcludeDomainList() {
        List<String> list = new ArrayList<>();
        if (agHost != null) {
            list.add(agHost);
        }
        return list;
    }

    public String getAgAddress() {
        return agAddress;
    }

    public void setAgAddress(String agAddress) {
        this.agAddress = agAddress;
    }

    public String getAgHost() {
        return agHost;
    }

    public void setAgHost(String agHost) {
        this.agHost = agHost;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public List<String> getXmsReverseExcludedDomainList() {
        return xmsReverseExcludedDomainList;
    }

    public void setXmsReverseExcludedDomainList(List<String> list) {
        this.xmsReverseExcludedDomainList = list;
    }

    public List<String> getXmsBackgroundServices() {
        return xmsBackgroundServices;
    }

    public void setXmsBackgroundServices(List<String> list) {
        this.xmsBackgroundServices = list;
    }

    public PolicyHelper.ManagementMode getManagementMode() {
        return managementMode;
    }

    public void setManagementMode(PolicyHelper.ManagementMode managementMode) {
        this.managementMode = managementMode;
    }

    public PolicyHelper.MamSdkMvpnNetworkAccess getMvpnNetworkAccess() {
        return mvpnNetworkAccess;
    }

    public void setMvpnNetworkAccess(PolicyHelper.MamSdkMvpnNetworkAccess mvpnNetworkAccess) {
        this.mvpnNetworkAccess = mvpnNetworkAccess;
    }

    public List<String> getNsIntranetIpList() {
        return nsIntranetIpList;
    }

    public void setNsIntranetIpList(List<String> list) {
        this.nsIntranetIpList = list;
    }

    public List<String> getNsSuffixList() {
        return nsSuffixList;
    }

    public void setNsSuffixList(List<String> list) {
        this.nsSuffixList = list;
    }

    public SplitTunnelRules.SplitTunnelMode getNsSplitTunnelMode() {
        return nsSplitTunnelMode;
    }

    public void setNsSplitTunnelMode(SplitTunnelRules.SplitTunnelMode mode) {
        this.nsSplitTunnelMode = mode;
    }

    public List<String> getNsIntranetAppList() {
        return nsIntranetAppList;
    }

    public void setNsIntranetAppList(List<String> list) {
        this.nsIntranetAppList = list;
    }

    public SplitTunnelRules getSplitTunnelRules() {
        return splitTunnelRules;
    }

    public void setSplitTunnelRules(SplitTunnelRules splitTunnelRules) {
        this.splitTunnelRules = splitTunnelRules;
    }

    public VpnSdkMode getVpnSdkMode() {
        return vpnSdkMode;
    }

    public void setVpnSdkMode(VpnSdkMode vpnSdkMode) {
        this.vpnSdkMode = vpnSdkMode;
    }

    public List<String> getProxyExclusionList() {
        return proxyExclusionList;
    }

    public void setProxyExclusionList(List<String> proxyExclusionList) {
        this.proxyExclusionList = proxyExclusionList == null ? new ArrayList<String>() : proxyExclusionList;
    }
}

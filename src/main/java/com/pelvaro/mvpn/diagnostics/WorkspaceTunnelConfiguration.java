/*
 * Builds a TunnelConfiguration for tunnelled web SSO from a bundle of string, list and int
 * entries, filling its fields in the constructor so the object is complete once it returns. The
 * split-tunnel mode and client mode are mapped onto the SDK's own enums, and absent lists become
 * empty ones. The properties-based lookups read back the stored values or apply the same
 * client-mode parsing, and the refresh and reset methods do nothing.
 */
package com.pelvaro.mvpn.diagnostics;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.mvpn.api.WorkspaceBundleConstants;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.model.PolicyHelper;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates tunnel configuration for a workspace SDK enabled app
 */

public class WorkspaceTunnelConfiguration extends TunnelConfiguration {

	public WorkspaceTunnelConfiguration(Bundle configurationData) {
		super();
		String agAddress = configurationData.getString("agAddress");
		String cookie = configurationData.getString("aaacCookie");
		String userAgent = configurationData.getString("userAgent");
		String clientMode = configurationData.getString("vpnSdkClientMode");
		ArrayList<String> intranetAppsList = configurationData.getStringArrayList("intranetAppsList");
		WorkspaceBundleConstants.SplitTunnelMode splitTunnelMode = WorkspaceBundleConstants.SplitTunnelMode.fromValue(
				configurationData.getInt("splitTunnelMode"));
		ArrayList<String> proxyExclusionList = configurationData.getStringArrayList("proxyExclusionList");

		// Only the gateway address and cookie are required; the other entries may be missing, and
		// userAgent is stored even when null.
		if(agAddress != null && cookie != null) {
			setAgAddress(agAddress);
			// Uri.parse does not validate its input, so an address with no scheme gives a null
			// host here.
			setAgHost(Uri.parse(agAddress).getHost());
			setXmsReverseExcludedDomainList(null);
			setXmsBackgroundServices(null);
			setManagementMode(PolicyHelper.ManagementMode.SDKApp);
			setMvpnNetworkAccess(PolicyHelper.MamSdkMvpnNetworkAccess.MvpnNetworkAccessTunneledWebSSO);
			setCookie(cookie);
			setUserAgent(userAgent);
			setNsIntranetIpList(null);
			setNsSuffixList(null);

			SplitTunnelRules.SplitTunnelMode currentSplitTunnelMode = SplitTunnelRules.SplitTunnelMode.OFF;
			// Only ON and REVERSE are mapped; every other mode keeps OFF.
			switch(splitTunnelMode) {
				case ON:
					currentSplitTunnelMode = SplitTunnelRules.SplitTunnelMode.ON;
					break;
				case REVERSE:
					currentSplitTunnelMode = SplitTunnelRules.SplitTunnelMode.REVERSE;
					break;
				default:
					break;
			}
			setNsSplitTunnelMode(currentSplitTunnelMode);

			ArrayList<String> list = new ArrayList<>();
			if(intranetAppsList != null) {
				list.addAll(intranetAppsList);
			}
			setNsIntranetAppList(list);
			// SplitTunnelRules is handed this object only after the split mode and intranet app
			// list have been set.
			setSplitTunnelRules(new SplitTunnelRules(this));

			VpnSdkMode currentVpnSdkMode = VpnSdkMode.APACHE_HTTP;
			if(clientMode != null) {
				// The mode is wrapped in a one-entry map so the parsing in
				// getVpnSdkModeFromProperties applies, e.g. " AndroidNative " becomes
				// ANDROID_NATIVE.
				Map<String, String> map = new HashMap<>();
				map.put("VPNSDK_MODE", clientMode);
				currentVpnSdkMode = getVpnSdkModeFromProperties(map);
			}
			setVpnSdkMode(currentVpnSdkMode);

			if(proxyExclusionList == null) {
				proxyExclusionList = new ArrayList<>();
			}
			setProxyExclusionList(proxyExclusionList);
		} else {
			throw new IllegalArgumentException("ag address or cookie is null");
		}
	}

	@Override
	public TunnelConfiguration refreshTunnelConfiguration(Context context) throws MamSdkException {
		return null;
	}

	@Override
	public void resetConfig() {

	}

	@Override
	public List<String> getVpnExclusionListFromProperties(Map<String, String> vpnProperties) {
		// The argument is ignored; the list stored by the constructor is returned instead.
		return getProxyExclusionList();
	}

	@Override
	public VpnSdkMode getVpnSdkModeFromProperties(Map<String, String> vpnProperties) {
		// The mode is lower-cased and trimmed before comparing, so "ANDROIDNATIVE " matches; null
		// properties, a missing VPNSDK_MODE key or any other text give APACHE_HTTP.
		VpnSdkMode currentVpnSdkMode = VpnSdkMode.APACHE_HTTP;
		if(vpnProperties != null) {
			String clientMode = vpnProperties.get("VPNSDK_MODE");
			if(clientMode != null) {
				if("androidnative".equals(clientMode.toLowerCase().trim())) {
					currentVpnSdkMode = VpnSdkMode.ANDROID_NATIVE;
				}
			}
		}
		return currentVpnSdkMode;
	}
}

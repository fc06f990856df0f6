/*
 * Adapts a configuration Bundle and a VPNSdkCallback to the SdkFacade contract. The constructor
 * turns the bundle into a WorkspaceTunnelConfiguration, built once and returned by
 * getTunnelConfiguration, and cookie refreshes are handed to the callback. The facade reports a
 * managed, unlocked app of type WORKSPACESDK, so TunnelStartValidator.validateTunnelStart passes
 * its managed-app and app-lock checks for it; the bundle getters return null and the initialize
 * and event-callback methods do nothing.
 */
package com.pelvaro.mvpn.diagnostics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.pelvaro.mvpn.helper.VPNSdkCallback;
import com.pelvaro.mvpn.helper.WorkspaceResultCallback;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkEvent;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.util.List;

/**
 * Class which implements the SdkFacade interface and provides the VPN related methods.
 * All methods other than refreshCookie are not implemented for workspace SDK
 */

public class WorkspaceSdkFacade implements SdkFacade {

	private final VPNSdkCallback vpnSdkCallback;
	private final WorkspaceTunnelConfiguration tunnelConfiguration;

	/**
	 * The WorkspaceTunnelConfiguration constructor throws IllegalArgumentException when the bundle
	 * lacks agAddress or aaacCookie, so no facade is created without both.
	 */
	public WorkspaceSdkFacade(Bundle configurationData, VPNSdkCallback vpnSdkCallback) {
		this.tunnelConfiguration = new WorkspaceTunnelConfiguration(configurationData);
		this.vpnSdkCallback = vpnSdkCallback;
	}

	@Override
	public Bundle getLaunchBundle(Context context, String customParams, boolean cookieSupport, boolean isIct) {
		return null;
	}

	@Override
	public Bundle getConfigBundle(Context context, boolean refresh) {
		return null;
	}

	@Override
	public Bundle getTokenBundle(Context context, boolean waitForToken, String webUri) {
		return null;
	}

	@Override
	public List<String> getSupportedApps(Context context) {
		return null;
	}

	@Override
	public void initialize(Context context, Handler handler) {

	}

	@Override
	public void initializeWithCallback(Context context, Handler handler, MamSdkCallback callback) {

	}

	@Override
	public void refreshCookie(Context context, WorkspaceResultCallback callback) {
		// The result reaches the caller only through the given callback; this facade stores no
		// cookie and leaves the configuration built in the constructor unchanged.
		vpnSdkCallback.refreshAACCookie(callback);
	}

	@Override
	public void addEventCallback(MamSdkEvent.EventCallback eventCallback) {

	}

	@Override
	public boolean isAppLocked() {
		return false;
	}

	@Override
	public void removeEventCallback(MamSdkEvent.EventCallback callback) {

	}

	@Override
	public boolean isManagedApp() {
		return true;
	}

	@Override
	public SdkType getSdkType() {
		return SdkType.WORKSPACESDK;
	}

	@Override
	public TunnelConfiguration getTunnelConfiguration() {
		return this.tunnelConfiguration;
	}
}

package com.pelvaro.mvpn.diagnostics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.pelvaro.mvpn.helper.WorkspaceResultCallback;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkEvent;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.util.List;

/**
 * Interface to use MAMSdk and Workspace SDK interchangeably
 * Implementations of this interface will expose
 * 1. VPN related method contracts as well as utility method for getting SDK type and tunnel configuration.
 * Currently it is limited to VPN use case.
 */
public interface SdkFacade {

	Bundle getLaunchBundle(Context context, String customParams, boolean cookieSupport, boolean isIct);

	Bundle getConfigBundle(Context context, boolean refresh);

	Bundle getTokenBundle(Context context, boolean waitForToken, String webUri);

	List<String> getSupportedApps(Context context);

	void initialize(Context context, Handler handler);

	void initializeWithCallback(Context context, Handler handler, MamSdkCallback callback);

	void refreshCookie(Context context, WorkspaceResultCallback callback);

	void addEventCallback(MamSdkEvent.EventCallback eventCallback);

	/**
	 * A true result makes validateTunnelStart report APP_LOCKED.
	 */
	boolean isAppLocked();

	void removeEventCallback(MamSdkEvent.EventCallback callback);

	/**
	 * A false result makes validateTunnelStart report FOUND_NON_MANAGED_APP.
	 */
	boolean isManagedApp();

	/**
	 * Lets callers tell implementations apart without instanceof checks.
	 */
	SdkType getSdkType();

	TunnelConfiguration getTunnelConfiguration();

}

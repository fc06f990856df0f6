/*
 * Implements SdkFacade by passing each call on to one MamSdk instance fetched in the constructor,
 * so callers depend only on the facade type. Several facade names map to SDK methods with
 * different names: getLaunchBundle calls getTranslatedUrl, getConfigBundle calls getCert,
 * getTokenBundle calls revokeCert, initialize calls login, and initializeWithCallback calls
 * refreshAAACCookie. Callback registration, the lock and managed checks, and the tunnel
 * configuration are passed on to the methods of the same meaning.
 */
package com.pelvaro.mvpn.diagnostics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.pelvaro.mvpn.helper.WorkspaceResultCallback;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkEvent;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.util.List;

public class MamSdkWrapper implements SdkFacade {

    private final MamSdk sdk;

    /**
     * Rejects a null context before the SDK is touched; sdkArgs is passed on unchecked, and
     * SdkHolder.getInstance passes null for it.
     */
    public MamSdkWrapper(Context context, MamSdkArgs sdkArgs) {
    	if(context == null)
    		throw new IllegalArgumentException("context is null");
        sdk = MamSdk.getInstance(context, sdkArgs);
    }

    @Override
    public Bundle getLaunchBundle(Context context, String appName, boolean b, boolean debugMode) {
        return sdk.getTranslatedUrl(context, appName, b, debugMode);
    }

    @Override
    public Bundle getConfigBundle(Context context, boolean isDebugSdk) {
        return sdk.getCert(context, isDebugSdk);
    }

    @Override
    public Bundle getTokenBundle(Context context, boolean clear, String containerId) {
        return sdk.revokeCert(context, clear, containerId);
    }

    @Override
    public List<String> getSupportedApps(Context context) {
        return sdk.getAGFQDNList(context);
    }

    @Override
    public void initialize(Context context, Handler handler) {
        sdk.login(context, handler);
    }
    
    @Override
    public void initializeWithCallback(Context context, Handler handler, MamSdkCallback mamSdkCallback) {
        sdk.refreshAAACCookie(context, handler, mamSdkCallback);
    }
    
    @Override
    public void refreshCookie(Context context, WorkspaceResultCallback callback) {
    	
    }
    
	@Override
	public void addEventCallback(MamSdkEvent.EventCallback callback) {
		// A callback added here is removed only by passing the same object to removeEventCallback.
		sdk.registerEventCallback(callback);
	}

    @Override
	public boolean isAppLocked() {
		return sdk.isAppLocked();
	}

	@Override
	public void removeEventCallback(MamSdkEvent.EventCallback callback) {
		sdk.unregisterEventCallback(callback);
	}
	
	@Override
	public boolean isManagedApp() {
		return sdk.isManaged();
	}
	
	/**
	 * Returns MAMSDK as a fixed value, whatever state the wrapped SDK is in.
	 */
	@Override
	public SdkType getSdkType() {
		return SdkType.MAMSDK;
	}

	@Override
	public TunnelConfiguration getTunnelConfiguration() {
		return sdk.getTunnelConfiguration();
	}
}

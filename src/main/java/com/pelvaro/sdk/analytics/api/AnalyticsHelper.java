/*
 * Public entry point that wraps AnalyticsAPI and adds data to what it sends. setInstance first
 * installs the provider, then builds a bundle of four module version strings and hands it to
 * setCommonParams. Every logEvent call passes its bundle through addDynamicParams. That step adds
 * the MAM agent and, when an app context is available, the app state and tunnel state read from
 * secure storage. The other setters forward unchanged.
 */
package com.pelvaro.sdk.analytics.api;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.TunnelState;
import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

/**
 * AnalyticsHelper is responsible to call AnalyticsSDK functions from other Citrix SDK.
 * Extension of default Analytics Data - gets info from Secure Storage and add it as parameter.
 */
public class AnalyticsHelper {
    /**
     * Keys that addDynamicParams writes into every event bundle.
     */
    private static final String MAM_AGENT_PARAM = "MAMAgent";
    private static final String APPSTATE_PARAM = "AppState";
    private static final String TUNNELSTATE_PARAM = "TunnelState";
    /**
     * Category and event names offered to callers; none of them is used in this class.
     */
    public static final String CATEGORY_MAM = "MAM";
    public static final String EVENT_LAUNCH = "MamLaunch";
    public static final String EVENT_STATE_CHANGE = "MamStateChange";
    public static final String EVENT_FTU = "MamFtu";
    public static final String EVENT_REFRESH = "MamRefresh";


    public static void setInstance(Context context, AnalyticsProvider analyticsProvider) {
        AnalyticsAPI.setInstance(context, analyticsProvider);
        // Each setInstance call rebuilds and resends the version bundle, after the provider has
        // been installed.
        initCommonParams();
    }

    public static void setClientId(String id) {
        AnalyticsAPI.setClientId(id);
    }
    public static void setUserProperty(String name, String value) {
        AnalyticsAPI.setUserProperty(name, value);
    }
    public static void setCommonParams(Bundle params) {
        AnalyticsAPI.setCommonParams(params);
    }
    public static void logEvent(String category, String action, Bundle text) {
        // A non-null caller bundle is modified in place, so the caller sees the added keys
        // afterwards; a null bundle is replaced by a new one.
        AnalyticsAPI.logEvent(category,action,addDynamicParams(text));
    }

    private static void initCommonParams() {
        Bundle params = new Bundle();
        params.putString("SDK_AppCore_Version", MamSdk.getVersionInfo());
        params.putString("SDK_Auth_Version", AuthSDK.getVersionInfo());
        params.putString("SDK_MAMServices_Version", MAMServices.getVersionInfo());
        params.putString("SDK_Core_Version", CoreSdk.getVersionInfo());
        setCommonParams(params);
    }

    /**
     * Returns the given bundle, or a new one if it was null. putString overwrites, so a caller
     * value under MAMAgent, AppState or TunnelState is replaced.
     */
    private static Bundle addDynamicParams(Bundle params) {
        if(params == null) {
            params =  new Bundle();
        }

        // Add MAM Agent
        params.putString(MAM_AGENT_PARAM, MamSdk.getAgent());

        // Add MAM AppState and TunnelState
        Context context = MamSdk.getAppContext();
        // With no app context both storage reads are skipped, and the event gets only MAMAgent
        // among the added keys.
        if(context != null) {
            saveAppState(context, params);
            saveTunnelState(context, params);
        }

        return params;
    }

    private static void saveAppState(Context context, Bundle params) {
        // Nothing is added when no AppState is stored.
        AppState appState = SecureStorageAPI.getInstance().getJsonObject(context, AppState.CREATOR, "AppState", 2);
        if(appState != null) {
            // Stores the enum constant's name. A stored state whose application state is null
            // still writes the key, with a null value.
            params.putString(APPSTATE_PARAM, appState.getApplicationState()!=null?appState.getApplicationState().name():null);
        }
    }

    private static void saveTunnelState(Context context, Bundle params) {
        TunnelState tunnelState = SecureStorageAPI.getInstance().getJsonObject(context, TunnelState.CREATOR, "TunnelState", 1);
        if(tunnelState != null) {
            String state;
            // The checks run in priority order: a listening socket beats an expired cookie, which
            // beats a failure reason. For example, a listening socket with a failure reason set
            // reports "Established".
            if (tunnelState.isMitmSocketListening()){
                state = "Established";
            } else if (tunnelState.isNsgCookieExpired()) {
                state = "Expired";
            } else if (tunnelState.getTunnelFailureReason() != null) {
                // The failure reason text is reported as the state itself.
                state = tunnelState.getTunnelFailureReason();
            } else {
                state = "NotTunneled";
            }

            params.putString(TUNNELSTATE_PARAM, state);
        }
    }
}

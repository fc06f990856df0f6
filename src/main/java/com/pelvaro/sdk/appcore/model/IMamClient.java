/*
 * Lists the operations MamSdk hands on to whichever MAM client it picked at start-up. Asynchronous
 * work reports through MamSdkCallback, and MamSdk wraps that callback so results reach the
 * caller's handler. Lookups such as getTranslatedUrl, getCert and getAGFQDNList return their
 * answer directly.
 */
package com.pelvaro.sdk.appcore.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;

import java.util.List;
import java.util.Map;

/**
 * A MAM client: the MAM server's (CemMamClient) or the enrolment agent's (SecureHubMamClient).
 */
public interface IMamClient {

    MamState.MAMClientType getClientType();

    void enroll(Context context, Handler handler, String enterpriseId, MamSdkCallback mamSdkCallback);

    void unenroll(Context context, Handler handler, MamSdkCallback mamSdkCallback);

    /**
     * Returns results as well as taking a callback; MamSdk calls it on its single-thread executor
     * and ignores the returned value.
     */
    MamSdkResults authenticateToGateway(Context context, MamSdkCallback mamSdkCallback);

    void refreshResources(Context context, MamSdkCallback mamSdkCallback);

    void refreshPolicies(Context context, MamSdkCallback mamSdkCallback);

    void refreshDeviceState(Context context, MamSdkCallback mamSdkCallback);

    void refreshClientProperties(Context context, MamSdkCallback mamSdkCallback);

    void refreshSTATicket(Context context, MamSdkCallback mamSdkCallback);

    /**
     * Answers go to the Messenger, which MamSdk builds around the caller's Handler, rather than to
     * a callback.
     */
    void login(Context context, Messenger messenger);

    String getUserName(Context context);

    void saveTunnelConfiguration(Context context, TunnelConfiguration tunnelConfiguration);

    TunnelConfiguration getTunnelConfiguration(Context context);

    TunnelConfiguration loadTunnelConfiguration(Context context);

    TunnelConfiguration refreshTunnelConfiguration(Context context);

    Bundle getTranslatedUrl(Context context, String url, boolean userLogin, boolean update);

    boolean startSTATicketActivityForResult(Activity activity, int requestCode);

    Map<String, String> getClientProperties();

    List<String> getAGFQDNList(Context context);

    IMdxDictionary getDictionaryAPIs();

    Bundle getFeatureFlagsIdentityBundle(Context context);

    /**
     * MamSdk copies this into MdxWorx's managed flag at start-up and after each successful wrapped
     * call.
     */
    boolean isManaging();

    String authEventFilter(String eventName);

    Bundle getCert(Context context, boolean allAppData);

    Bundle revokeCert(Context context, boolean allAppData, String action);

    boolean syncState(Context context);
}

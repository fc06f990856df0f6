package com.pelvaro.sdk.appcore.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import com.pelvaro.authmanagerlite.AMLKoinProvider;
import com.pelvaro.sdk.appcore.cem.CemMamClient;
import com.pelvaro.sdk.appcore.dispatch.CallbackDispatcher;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.securehub.SecureHubMamClient;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Builder;
import lombok.Getter;

/**
 * The MAM SDK facade. The app's MAM client is the enrolment agent's (SecureHubMamClient) when
 * the agent manages the app, else the MAM server's (CemMamClient); the calls hand on to it, and
 * results come back on the caller's handler. Events (policies refreshed, gateway cookie
 * refreshed) go to the registered callbacks.
 */
public class MamSdk {

    private static final Logger logger = Logger.getLogger("MamSdk");

    /** The OIDC sign-in settings the app gives (its redirect URI). */
    @Builder
    @Getter
    public static class OidcConfig {
        private final String redirectURI;
    }

    private static Context appContext;
    private static MamSdk instance;

    private final IMamClient client;
    private final List<MamSdkEvent.EventCallback> eventCallbacks = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private OidcConfig oidcConfig;

    private MamSdk(Context context, MamSdkArgs args) {
        IMamClient secureHub = SecureHubMamClient.initializeFromSecureHub(context);
        if (secureHub != null) {
            client = secureHub;
        } else {
            MamState state = MamState.load(context);
            client = CemMamClient.getInstance(context, state, args);
        }
        MdxWorx.setManaged(client.isManaging());
        logger.info("MAM client: " + client.getClientType());
    }

    public static synchronized void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The SDK, made on the first call with that call's args (null: the saved ones). */
    public static synchronized MamSdk getInstance(Context context, MamSdkArgs args) {
        if (instance == null) {
            initialize(context);
            instance = new MamSdk(appContext, args);
        }
        return instance;
    }

    public static String getVersionInfo() {
        return "Release_25.1.0-2 (release)";
    }

    /** The kind of MAM client in use, "UNKNOWN" before the SDK is made. */
    public static synchronized String getAgent() {
        return instance == null ? MamState.MAMClientType.UNKNOWN.name() : instance.client.getClientType().name();
    }

    public static synchronized Context getAppContext() {
        return appContext;
    }

    /** The app's OIDC settings; the auth manager gets its client dependency from the SDK here, before its first token request. */
    public void setOidcConfiguration(Context context, OidcConfig config) {
        oidcConfig = config;
        AMLKoinProvider.INSTANCE.initKoinWithContext(context);
        AMLKoinProvider.INSTANCE.getKoin().setProperty(AMLKoinProvider.CLIENT_DEPENDENCY_PROPERTY, new MamSdkClientDependency(this));
    }

    public OidcConfig getOidcConfiguration() {
        return oidcConfig;
    }

    public void registerEventCallback(MamSdkEvent.EventCallback callback) {
        eventCallbacks.add(callback);
    }

    public void unregisterEventCallback(MamSdkEvent.EventCallback callback) {
        eventCallbacks.remove(callback);
    }

    private void sendEvent(String name, Bundle data) {
        MamSdkEvent event = new MamSdkEvent(name, data);
        for (MamSdkEvent.EventCallback callback : eventCallbacks) {
            callback.onEvent(event);
        }
    }

    /** A callback that answers on the handler and tells the event callbacks of a success. */
    private MamSdkCallback onHandler(final Handler handler, final MamSdkCallback callback, final String event) {
        return new MamSdkCallback() {
            @Override
            public void onSuccess(MamSdkResults results) {
                MdxWorx.setManaged(client.isManaging());
                sendEvent(event, null);
                CallbackDispatcher.dispatch(handler, callback, results);
            }

            @Override
            public void onFailure(MamSdkResults results) {
                CallbackDispatcher.dispatch(handler, callback, results);
            }
        };
    }

    public void refreshPolicies(Context context, Handler handler, MamSdkCallback callback) {
        client.refreshPolicies(context, onHandler(handler, callback, "PoliciesRefreshed"));
    }

    /** Signs in to the gateway again for a fresh session cookie. */
    public void refreshAAACCookie(final Context context, Handler handler, MamSdkCallback callback) {
        final MamSdkCallback answer = onHandler(handler, callback, "AAACCookieRefreshed");
        executor.execute(() -> client.authenticateToGateway(context, answer));
    }

    public void login(Context context, Handler handler) {
        client.login(context, new Messenger(handler));
    }

    public Bundle getTranslatedUrl(Context context, String url, boolean userLogin, boolean update) {
        return client.getTranslatedUrl(context, url, userLogin, update);
    }

    public Bundle getCert(Context context, boolean allAppData) {
        return client.getCert(context, allAppData);
    }

    public Bundle revokeCert(Context context, boolean allAppData, String action) {
        return client.revokeCert(context, allAppData, action);
    }

    public List<String> getAGFQDNList(Context context) {
        return client.getAGFQDNList(context);
    }

    public boolean isAppLocked() {
        MamState state = MamState.load(appContext);
        return state != null && state.isAppLocked;
    }

    public boolean isManaged() {
        return client.isManaging();
    }

    public TunnelConfiguration getTunnelConfiguration() {
        return client.getTunnelConfiguration(appContext);
    }
}

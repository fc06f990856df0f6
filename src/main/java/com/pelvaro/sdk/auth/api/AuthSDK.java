/*
 * Static entry point for auth calls: tokens for a request, the active store URL and its info,
 * store auth types, sign-out, database cleanup and SSO tokens. Each static method except
 * getVersionInfo passes its arguments unchanged to one shared AuthSDKImpl instance and returns
 * that method's result. The abstract *Impl methods below therefore define what each call does.
 * AuthenticationException from the token methods reaches the caller directly.
 */
package com.pelvaro.sdk.auth.api;

import com.pelvaro.authmanagerlite.data.model.StoreInfo;
import com.pelvaro.authmanagerlite.userinfo.contracts.ActiveStoreCallback;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthCallback;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.pelvaro.sdk.featureflag.AuthSDKImpl;
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback;

import io.reactivex.Observable;

/**
 * The auth SDK: tokens for the app's requests, the active store, sign-out and SSO tokens. Each
 * static call hands on to the implementation (AuthSDKImpl, over the auth manager).
 */
public abstract class AuthSDK {

    /**
     * Created when the class initializes. If that constructor throws, initialization fails and
     * every later use of AuthSDK fails too.
     */
    private static final AuthSDK impl = new AuthSDKImpl();

    public static String getVersionInfo() {
        // A fixed build label that does not come from the implementation.
        return "Release_25.1.0-2 (release)";
    }

    /**
     * The result arrives through authCallback rather than as a return value.
     */
    public static void getTokenAsync(AuthRequest authRequest, AuthCallback authCallback) throws AuthenticationException {
        impl.getTokenAsyncImpl(authRequest, authCallback);
    }

    /**
     * Same shape as getTokenAsync, but it is forwarded to the separate offline implementation
     * method.
     */
    public static void getTokenOfflineAsync(AuthRequest authRequest, AuthCallback authCallback) throws AuthenticationException {
        impl.getTokenOfflineAsyncImpl(authRequest, authCallback);
    }

    /**
     * Returns the implementation's AuthResult on the calling thread, and its status tells success,
     * failure or cancellation.
     */
    public static AuthResult getTokenSync(AuthRequest authRequest) throws AuthenticationException {
        return impl.getTokenSyncImpl(authRequest);
    }

    /**
     * Forwarded to its own implementation method; any sanitizing of the challenge happens there,
     * not here.
     */
    public static AuthResult getTokenSyncWithSanitizedAuthChallenge(AuthRequest authRequest) throws AuthenticationException {
        return impl.getTokenSyncWithSanitizedAuthChallengeImpl(authRequest);
    }

    /**
     * The synchronous form of the active store URL; getActiveStoreUrlAsync reports the same URL
     * through ActiveStoreCallback.
     */
    public static String getActiveStoreUrlSync() {
        return impl.getActiveStoreUrlSyncImpl();
    }

    public static void getActiveStoreUrlAsync(ActiveStoreCallback callback) {
        impl.getActiveStoreUrlAsyncImpl(callback);
    }

    public static void setActiveStoreUrl(String accountUrl) {
        impl.setActiveStoreUrlImpl(accountUrl);
    }

    /**
     * The implementation's Observable is returned as is, and nothing in this class subscribes to
     * it.
     */
    public static Observable<StoreInfo> getActiveStoreInfo() {
        return impl.getActiveStoreInfoImpl();
    }

    public static StoreInfo getActiveStoreInfoFromCWALegacy() {
        return impl.getActiveStoreInfoFromCWALegacyImpl();
    }

    public static String getAuthTypeForStoreUrl(String accountUrl) {
        return impl.getAuthTypeForStoreUrlImpl(accountUrl);
    }

    /**
     * The asynchronous form of getAuthTypeForStoreUrl, reporting through CtxStoreAuthTypeCallback.
     */
    public static void getAuthTypeForStoreUrlAsync(String accountUrl, CtxStoreAuthTypeCallback callback) {
        impl.getAuthTypeForStoreUrlAsyncImpl(accountUrl, callback);
    }

    public static String getAMLStoreType(String accountUrl) {
        return impl.getAMLStoreTypeImpl(accountUrl);
    }

    public static boolean isAMLSupportedForStoreUrl(String accountUrl) {
        return impl.isAMLSupportedForStoreUrlImpl(accountUrl);
    }

    public static boolean isAuthTypeSupported(String authType) {
        return impl.isAuthTypeSupportedImpl(authType);
    }

    /**
     * logout and offlineLogout go to separate implementation methods, both keyed by the store URL.
     */
    public static void logout(String accountUrl) {
        impl.logoutImpl(accountUrl);
    }

    public static void offlineLogout(String accountUrl) {
        impl.offlineLogoutImpl(accountUrl);
    }

    public static void onAuthDomainChanged(String domain) {
        impl.onAuthDomainChangedImpl(domain);
    }

    public static void cleanDatabase() {
        impl.cleanDatabaseImpl();
    }

    /**
     * Returns the implementation's SSO tokens for the domain; setSSOTokens passes token text back
     * in and returns its boolean.
     */
    public static String getSSOTokens(String domain) {
        return impl.getSSOTokensImpl(domain);
    }

    public static boolean setSSOTokens(String ssoTokens) {
        return impl.setSSOTokensImpl(ssoTokens);
    }

    /**
     * There is one abstract method for each forwarding static call above, and the static methods
     * add no logic of their own.
     */
    public abstract void cleanDatabaseImpl();
    public abstract String getAMLStoreTypeImpl(String accountUrl);
    public abstract StoreInfo getActiveStoreInfoFromCWALegacyImpl();
    public abstract Observable<StoreInfo> getActiveStoreInfoImpl();
    public abstract void getActiveStoreUrlAsyncImpl(ActiveStoreCallback storeCallback);
    public abstract String getActiveStoreUrlSyncImpl();
    public abstract void getAuthTypeForStoreUrlAsyncImpl(String accountUrl, CtxStoreAuthTypeCallback storeAuthTypeCallback);
    public abstract String getAuthTypeForStoreUrlImpl(String accountUrl);
    public abstract String getSSOTokensImpl(String domain);
    public abstract void getTokenAsyncImpl(AuthRequest authRequest, AuthCallback authCallback) throws AuthenticationException;
    public abstract void getTokenOfflineAsyncImpl(AuthRequest authRequest, AuthCallback authCallback) throws AuthenticationException;
    public abstract AuthResult getTokenSyncImpl(AuthRequest authRequest) throws AuthenticationException;
    public abstract AuthResult getTokenSyncWithSanitizedAuthChallengeImpl(AuthRequest authRequest) throws AuthenticationException;
    public abstract boolean isAMLSupportedForStoreUrlImpl(String accountUrl);
    public abstract boolean isAuthTypeSupportedImpl(String authType);
    public abstract void logoutImpl(String accountUrl);
    public abstract void offlineLogoutImpl(String accountUrl);
    public abstract void onAuthDomainChangedImpl(String domain);
    public abstract void setActiveStoreUrlImpl(String accountUrl);
    public abstract boolean setSSOTokensImpl(String ssoTokens);
}

package com.pelvaro.sdk.appcore.api;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.authmanagerlite.IAMLClientDependency;
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;

import okhttp3.OkHttpClient;

/**
 * The app's side of the auth manager, handed to it by the SDK (MamSdk.setOidcConfiguration): the OIDC
 * client of the store is the one the enrolment read from the account document, with the app's redirect
 * URI; none before an enrolment named one. The auth manager's own HTTP client, cookies and login screens
 * are used; events are logged.
 */
class MamSdkClientDependency implements IAMLClientDependency {

    private static final Logger logger = Logger.getLogger("MamSdk");

    private final MamSdk sdk;

    MamSdkClientDependency(MamSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public OIDCConfiguration getOIDCConfiguration(String authDomain) {
        Context context = MamSdk.getAppContext();
        EnrollmentConfig enrollment = context == null ? null : EnrollmentConfig.load(context);
        if (enrollment == null || TextUtils.isEmpty(enrollment.getOidcAthenaClientId()) || sdk.getOidcConfiguration() == null) {
            return null;
        }
        return new OIDCConfiguration(enrollment.getOidcAthenaClientId(), sdk.getOidcConfiguration().getRedirectURI(),
                enrollment.getOidcDiscoveryEndpoint(), "offline_access", false, false, null);
    }

    @Override
    public void onEvent(String event) {
        logger.info("auth manager event " + event);
    }

    @Override
    public String getUserAgent() {
        return null;
    }

    @Override
    public OkHttpClient.Builder getOkHttpClientBuilder() {
        return null;
    }

    @Override
    public IHttpAMLCookieJarProvider getOkHttpCookieJarProvider() {
        return null;
    }

    @Override
    public void onLoggedOut(String storeUrl) {
        logger.info("signed out of " + storeUrl);
    }

    @Override
    public boolean leverageWebViewForAuthLogin() {
        return false;
    }
}

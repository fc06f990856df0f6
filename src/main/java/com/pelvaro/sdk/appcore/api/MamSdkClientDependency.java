package com.pelvaro.sdk.appcore.api;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.authmanagerlite.DefaultAMLClientDependency;
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;

/**
 * The app's side of the auth manager, handed to it by the SDK (MamSdk.setOidcConfiguration): the OIDC
 * client of the store is the one the enrolment read from the account document, with the app's redirect
 * URI; none before an enrolment named one. The rest is the auth manager's default.
 */
class MamSdkClientDependency extends DefaultAMLClientDependency {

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
}

package com.pelvaro.mvpn.b;

import android.content.Context;

import com.pelvaro.mvpn.c.CredentialStore;

/**
 * Feature checks of the tunnel's configuration.
 */
public final class ConfigChecker {

    private ConfigChecker() {
    }

    /**
     * Whether client-certificate authentication is on: a client credential is configured.
     *
     * @param defaultValue the answer when the configuration cannot be read
     */
    public static boolean isClientCertEnabled(Context context, boolean defaultValue) {
        try {
            return CredentialStore.getInstance(context).getClientCredential() != null;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}

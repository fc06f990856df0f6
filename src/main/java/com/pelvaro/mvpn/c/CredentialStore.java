package com.pelvaro.mvpn.c;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.mvpn.diagnostics.SdkHolder;

/**
 * The client identity the managing SDK hands out for the tunnel (its certificate bundle:
 * {@link #KEY_PKCS12} and {@link #KEY_PASSWORD}).
 */
public class CredentialStore {

    public static final String KEY_PKCS12 = "pkcs12";
    public static final String KEY_PASSWORD = "password";

    private static CredentialStore instance;

    private final Context context;

    private CredentialStore(Context context) {
        this.context = context;
    }

    public static synchronized CredentialStore getInstance(Context context) {
        if (instance == null) {
            instance = new CredentialStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** The client identity, or null if the SDK has none. */
    public Credential getClientCredential() {
        Bundle bundle = SdkHolder.getInstance(context).getConfigBundle(context, false);
        if (bundle == null || bundle.getByteArray(KEY_PKCS12) == null) {
            return null;
        }
        return new Credential(bundle.getByteArray(KEY_PKCS12), bundle.getString(KEY_PASSWORD));
    }
}

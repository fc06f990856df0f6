package com.pelvaro.sdk.appcore.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.sdk.appcore.config.ConnectionSettings;

/**
 * The app's settings for the MAM SDK: the MAM server (FQDN, a setting), the device token, the
 * gateway (its URL, a setting), and the user and store keys for the feature-flag identity. load
 * reads the ones saved in the app's "MamSdkArgs" preferences.
 */
public class MamSdkArgs {

    private static final String PREFS = "MamSdkArgs";

    public String cemServerFQDN;
    public String deviceToken;
    public ConnectionSettings gatewayConfiguration;
    public String ldUserKey;
    public String userName;
    public String ldStoreId;

    /** The saved settings; null when none were saved. */
    public static MamSdkArgs load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getAll().isEmpty()) {
            return null;
        }
        MamSdkArgs args = new MamSdkArgs();
        args.cemServerFQDN = prefs.getString("cemServerFQDN", null);
        args.deviceToken = prefs.getString("deviceToken", null);
        String gatewayUrl = prefs.getString("gatewayUrl", null);
        if (gatewayUrl != null) {
            args.gatewayConfiguration = new ConnectionSettings(gatewayUrl, prefs.getString("bearerToken", null));
        }
        args.ldUserKey = prefs.getString("ldUserKey", null);
        args.userName = prefs.getString("userName", null);
        args.ldStoreId = prefs.getString("ldStoreId", null);
        return args;
    }

    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("cemServerFQDN", cemServerFQDN)
                .putString("deviceToken", deviceToken)
                .putString("ldUserKey", ldUserKey)
                .putString("userName", userName)
                .putString("ldStoreId", ldStoreId);
        if (gatewayConfiguration != null) {
            editor.putString("gatewayUrl", gatewayConfiguration.getGatewayUrl())
                    .putString("bearerToken", gatewayConfiguration.getBearerToken());
        }
        editor.apply();
    }
}

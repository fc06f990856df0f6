package com.pelvaro.worx.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.sdk.appcore.securehub.SecureHubBridge;

import java.util.UUID;

/**
 * The managed state of this app, and the identifiers a wrapped app that is not managed uses.
 */
public class MDXApplication {

    private static final String PREFS = "com.pelvaro.worx.sdk.ids";

    /** True when the enrolment agent manages this app (it holds policies for it). */
    public static boolean isManaged(Context context) {
        Bundle appInfo = SecureHubBridge.getAppInfo(context, false, context.getPackageName());
        return appInfo != null && !TextUtils.isEmpty(appInfo.getString("Policies"));
    }

    public static String getGeneratedDeviceId(Context context) {
        return getGeneratedId(context, "deviceId");
    }

    public static String getGeneratedCustomerId(Context context) {
        return getGeneratedId(context, "customerId");
    }

    /** Made once for the installation and kept in the app's private preferences. */
    private static synchronized String getGeneratedId(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }
}

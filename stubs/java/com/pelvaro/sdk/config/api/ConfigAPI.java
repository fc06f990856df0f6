// Stand-in for the config module of the MAM SDK family, which is not in this tree: only the member
// this project calls. putPolicies keeps the policies' text in the app's private preferences.
package com.pelvaro.sdk.config.api;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.Policies;

public final class ConfigAPI {

    private static final String PREFS_NAME = "sdk_config";
    private static final String KEY_POLICIES = "policies";
    private static ConfigAPI sInstance;

    private ConfigAPI() {
    }

    public static synchronized ConfigAPI getInstance() {
        if (sInstance == null) {
            sInstance = new ConfigAPI();
        }
        return sInstance;
    }

    public boolean putPolicies(Context context, Policies policies) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_POLICIES, policies == null ? null : policies.toString())
                .commit();
    }
}

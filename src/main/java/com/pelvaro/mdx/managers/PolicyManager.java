package com.pelvaro.mdx.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.sdk.appcore.securehub.SecureHubBridge;
import com.pelvaro.sdk.apputils.model.Policies;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The managed app's policies: the defaults in the app's policy file (asset POLICY_FILE), overlaid
 * by those the SDK received from the MAM server, and by the values the enrolment agent holds for
 * this app ("Policies" of its app info). All are policy XML as Policies reads it
 * ({@code <policies><Name>value</Name></policies>}). When the agent tells of a change to its app
 * info, or the SDK stores new policies, the policies are read again and each messenger registered for a policy
 * whose value changed gets a POLICY_CHANGED message with {policyName, oldValue, newValue}.
 */
public class PolicyManager {

    private static final String TAG = "MDX-PolicyManager";

    public static final String POLICY_FILE = "mdx/policies.xml";

    /** Message.what of a policy change message. */
    public static final int POLICY_CHANGED = 1;

    private static Context appContext;
    private static final String SDK_CONFIG = "sdk_config";
    private static final String SDK_POLICIES = "policies";

    private static Policies[] policies = {new Policies(), new Policies(), new Policies()};
    private static SharedPreferences.OnSharedPreferenceChangeListener sdkListener;
    private static final Map<String, Messenger> changeMessengers = new HashMap<String, Messenger>();
    private static ContentObserver agentObserver;

    /** Reads the policies once for the application and starts listening to the agent. */
    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app == appContext) {
            return;
        }
        if (appContext != null) {
            appContext.getContentResolver().unregisterContentObserver(agentObserver);
            appContext.getSharedPreferences(SDK_CONFIG, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(sdkListener);
        }
        appContext = app;
        policies = readPolicies(appContext);
        agentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                refresh();
            }
        };
        appContext.getContentResolver().registerContentObserver(SecureHubBridge.getUri("appinfo"), true, agentObserver);
        sdkListener = (prefs, key) -> refresh();
        appContext.getSharedPreferences(SDK_CONFIG, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(sdkListener);
    }

    public static synchronized Context getAppContext() {
        return appContext;
    }

    /** Policy EDPPasscodeMode: whether the data protection needs a device passcode (0: no). */
    public static int getPasscodeMode() {
        String value = getPolicyValue("EDPPasscodeMode");
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** True when the app carries the policy file. */
    public static boolean hasPolicyFile(Context context) {
        try {
            context.getAssets().open(POLICY_FILE).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The policy file's policies, overlaid by those the SDK received from the MAM server (what
     * ConfigAPI.putPolicies keeps, in its SDK_CONFIG preferences), overlaid by the agent's:
     * [0] the file's, [1] the SDK's, [2] the agent's.
     */
    static Policies[] readPolicies(Context context) {
        Policies filePolicies = new Policies();
        try {
            InputStream in = context.getAssets().open(POLICY_FILE);
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    text.write(buffer, 0, n);
                }
                filePolicies.parse(text.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "No policy file: " + e.getMessage());
        }
        Policies sdkPolicies = new Policies();
        sdkPolicies.parse(context.getSharedPreferences(SDK_CONFIG, Context.MODE_PRIVATE).getString(SDK_POLICIES, null));
        Policies agentPolicies = new Policies();
        Bundle appInfo = SecureHubBridge.getAppInfo(context, false, context.getPackageName());
        agentPolicies.parse(appInfo == null ? null : appInfo.getString("Policies"));
        return new Policies[] {filePolicies, sdkPolicies, agentPolicies};
    }

    private static String valueOf(Policies[] from, String name) {
        for (int i = from.length - 1; i >= 0; i--) {
            String value = from[i].getPolicyValue(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** Reads the policies again and tells the registered messengers of the values that changed. */
    public static void refresh() {
        Policies[] oldValues;
        Policies[] newValues;
        Map<String, Messenger> messengers;
        synchronized (PolicyManager.class) {
            if (appContext == null) {
                return;
            }
            oldValues = policies;
            newValues = readPolicies(appContext);
            policies = newValues;
            messengers = new HashMap<String, Messenger>(changeMessengers);
        }
        for (Map.Entry<String, Messenger> entry : messengers.entrySet()) {
            String name = entry.getKey();
            String oldValue = valueOf(oldValues, name);
            String newValue = valueOf(newValues, name);
            if (TextUtils.equals(oldValue, newValue)) {
                continue;
            }
            Message msg = Message.obtain(null, POLICY_CHANGED);
            Bundle data = new Bundle();
            data.putString("policyName", name);
            data.putString("oldValue", oldValue);
            data.putString("newValue", newValue);
            msg.setData(data);
            try {
                entry.getValue().send(msg);
            } catch (RemoteException e) {
                Log.w(TAG, "Policy change not delivered: " + name, e);
            }
        }
    }

    /** The policy's value, or null when neither the policy file nor the agent has it. */
    public static synchronized String getPolicyValue(String name) {
        return valueOf(policies, name);
    }

    /** A null messenger stops the messages for that policy. */
    public static synchronized void setPolicyChangeMessenger(String policyName, Messenger messenger) {
        if (messenger == null) {
            changeMessengers.remove(policyName);
        } else {
            changeMessengers.put(policyName, messenger);
        }
    }
}

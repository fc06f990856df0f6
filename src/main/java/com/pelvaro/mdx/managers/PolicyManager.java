package com.pelvaro.mdx.managers;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.pelvaro.sdk.appcore.securehub.SecureHubBridge;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The managed app's policies: the defaults in the app's policy file (asset POLICY_FILE), overlaid
 * by the values the enrolment agent holds for this app ("Policies" of its app info). Both use one
 * form: {@code <policies><policy name="..." value="..."/></policies>}. When the agent tells of a
 * change to its app info, the policies are read again and each messenger registered for a policy
 * whose value changed gets a POLICY_CHANGED message with {policyName, oldValue, newValue}.
 */
public class PolicyManager {

    private static final String TAG = "MDX-PolicyManager";

    public static final String POLICY_FILE = "mdx/policies.xml";

    /** Message.what of a policy change message. */
    public static final int POLICY_CHANGED = 1;

    private static Context appContext;
    private static Map<String, String> policies = new HashMap<String, String>();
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

    static Map<String, String> readPolicies(Context context) {
        Map<String, String> values = new HashMap<String, String>();
        try {
            InputStream in = context.getAssets().open(POLICY_FILE);
            try {
                parse(new InputStreamReader(in, "UTF-8"), values);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "No policy file: " + e.getMessage());
        }
        Bundle appInfo = SecureHubBridge.getAppInfo(context, false, context.getPackageName());
        String text = appInfo == null ? null : appInfo.getString("Policies");
        if (!TextUtils.isEmpty(text)) {
            parse(new StringReader(text), values);
        }
        return values;
    }

    static void parse(Reader reader, Map<String, String> into) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "policy".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    if (name != null) {
                        into.put(name, parser.getAttributeValue(null, "value"));
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Unreadable policies", e);
        }
    }

    /** Reads the policies again and tells the registered messengers of the values that changed. */
    public static void refresh() {
        Map<String, String> oldValues;
        Map<String, String> newValues;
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
            String oldValue = oldValues.get(name);
            String newValue = newValues.get(name);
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
        return policies.get(name);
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

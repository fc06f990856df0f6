package com.pelvaro.mdx.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

import com.pelvaro.mdx.managers.PolicyManager;
import com.pelvaro.sdk.appcore.securehub.DictionaryStore;

/**
 * A named dictionary shared through the enrolment agent's data vault (e.g. "MDXUserDictionary"
 * with userId, deviceId, customerId), in the app's security group.
 */
public class MDXDictionary {

    public String name;
    public Bundle bundle;
    public long timestamp;

    public MDXDictionary(String name, Bundle bundle, long timestamp) {
        this.name = name;
        this.bundle = bundle;
        this.timestamp = timestamp;
    }

    private static String securityGroup(Context context) {
        PolicyManager.initialize(context);
        return PolicyManager.getPolicyValue("SecurityGroup");
    }

    /** The stored dictionary, or null when there is none. */
    public static MDXDictionary find(Context context, String name) {
        return (MDXDictionary) DictionaryStore.readDictionary(context, name, securityGroup(context));
    }

    /**
     * The messenger gets a message with what 65537 at each change of the dictionary. False when
     * no enrolment agent is there to tell of changes.
     */
    public static boolean startNotification(Context context, String name, Messenger messenger) {
        return DictionaryStore.startNotifyDictionary(context, null, name, securityGroup(context), messenger);
    }
}

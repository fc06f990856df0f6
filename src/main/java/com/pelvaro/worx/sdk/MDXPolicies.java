package com.pelvaro.worx.sdk;

import android.content.Context;
import android.os.Messenger;

import com.pelvaro.mdx.managers.PolicyManager;

/**
 * Change messages for the managed app's policies.
 */
public class MDXPolicies {

    /**
     * The messenger gets a message whose data holds policyName, oldValue and newValue each time the
     * policy's value changes. A null messenger stops them.
     */
    public static void setPolicyChangeMessenger(Context context, String policyName, Messenger messenger) {
        PolicyManager.initialize(context);
        PolicyManager.setPolicyChangeMessenger(policyName, messenger);
    }
}

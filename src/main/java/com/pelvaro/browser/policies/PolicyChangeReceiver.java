package com.pelvaro.browser.policies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.Log;
import com.pelvaro.browser.Cleanup;

/**
 * The device manager's broadcasts: changed policies are fetched again when the browser next
 * comes to the front; a selective wipe or a revoked enrolment clears the browser's data.
 */
public class PolicyChangeReceiver extends BroadcastReceiver
{
    private static final String TAG = "PolicyChangeReceiver";
    static final String POLICY_CHANGE_ACTION = "com.pelvaro.intent.action.SECURE_BROWSER_POLICY_CHANGED";
    static final String MDM_SELECTIVE_WIPE = "com.pelvaro.intent.action.SECURE_BROWSER_POLICY_WIPED";
    static final String MDM_REVOKED = "com.pelvaro.intent.action.DEVICE_REVOKED_OR_UNENROLLED";

    public PolicyChangeReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.d(TAG, "Received " + action);
        if (POLICY_CHANGE_ACTION.equals(action))
        {
            PolicyManager.getInstance().setPolicyDirty(true);
        }
        else if (MDM_SELECTIVE_WIPE.equals(action) || MDM_REVOKED.equals(action))
        {
            Cleanup.clearEntireData(context.getContentResolver());
        }
    }
}

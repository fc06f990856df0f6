package com.pelvaro.mdx.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelvaro.mdx.managers.PolicyManager;
import com.pelvaro.sdk.appcore.securehub.SecureHubBridge;

/**
 * The enrolment agent ("provider") this app is managed through.
 */
public class MDXDiscovery {

    /** The agent app's label, or the generic name when it is not installed. */
    public static String getProviderLabel() {
        Context context = PolicyManager.getAppContext();
        if (context == null) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(SecureHubBridge.AGENT_PACKAGE, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return context.getString(com.pelvaro.browser.R.string.mdx_provider_label);
        }
    }
}

package com.pelvaro.mdx.policy;

import android.content.Context;
import android.os.UserManager;

/**
 * Whether the device is still locked after a restart (Direct Boot), when the enrolment agent
 * cannot answer yet.
 */
public class DirectBootHelper {

    private final Context context;

    public DirectBootHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public boolean isLocked() {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager != null && !userManager.isUserUnlocked();
    }

    /** The app's label, or defaultLabel when it has none. */
    public String getLabel(Context context, String defaultLabel) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label == null || label.length() == 0 ? defaultLabel : label.toString();
    }
}

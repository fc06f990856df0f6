package com.pelvaro.mdx.policy;

import android.app.Activity;

import com.pelvaro.mdx.managers.PolicyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screen-side policy manager: the policy handlers that errors are offered to.
 */
public abstract class PolicyManagerBase {

    public static final int ERROR_CODE_ADAL_PERMISSIONS = 700;
    public static final int ERROR_CODE_ADAL_PERMISSIONS_ENTERPRISE_SSO = 701;

    protected final List<PolicyHandler> handlers = new ArrayList<PolicyHandler>();

    /** True when the policies name an enterprise SSO server for sign-in (EnterpriseSsoServer). */
    public boolean isEnterpriseSsoServer(Activity activity) {
        PolicyManager.initialize(activity);
        return Boolean.parseBoolean(PolicyManager.getPolicyValue("EnterpriseSsoServer"));
    }

    /** The callback for the ADAL broker permission request (request code 1234). */
    public PolicyHost.PermissionCallback getAdalPermissionCallback() {
        return new AdalPermissionListener(this);
    }
}

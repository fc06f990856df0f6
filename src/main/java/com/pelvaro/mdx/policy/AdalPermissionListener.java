/*
 * Handles the result of the permission request made with request code 1234 and ignores every other
 * code. When the first result is a grant, it logs success. Otherwise it logs a critical message
 * and reports an error code, chosen by whether the owning policy manager reports an enterprise SSO
 * server for the activity.
 */
package com.pelvaro.mdx.policy;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.pelvaro.mdx.managers.ErrorManager;
import com.pelvaro.mdx.plugins.Logging;

/**
 * A {@link PolicyHost.PermissionCallback} for the Adal broker permission request.
 */
class AdalPermissionListener implements PolicyHost.PermissionCallback {

    final PolicyManagerBase owner;

    AdalPermissionListener(PolicyManagerBase owner) {
        this.owner = owner;
    }

    @Override
    public void onRequestPermissionsResult(final Activity activity, final int requestCode, final String permissions[], final int[] grantResults) {

        if (requestCode == 1234) {

            // Only the first grant result decides, and an empty result array counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Logging.getPlugin().Info("MDX-PolicyManager", "Obtained Adal broker related permissions.");

            } else {

                Logging.getPlugin().Critical("MDX-PolicyManager", "Failed to get permissions to use an Adal broker.");

                // The reported error depends on the kind of SSO server.
                final int code = owner.isEnterpriseSsoServer(activity) ? PolicyManagerBase.ERROR_CODE_ADAL_PERMISSIONS_ENTERPRISE_SSO : PolicyManagerBase.ERROR_CODE_ADAL_PERMISSIONS;

                ErrorManager.reportError(code);
            }
        }
    }
}

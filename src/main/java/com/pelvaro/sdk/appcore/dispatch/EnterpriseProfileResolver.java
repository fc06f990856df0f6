/*
 * Classifies how the device is managed by asking DevicePolicyManager for its active admins and
 * wrapping the answer in an AdminProfile. When there is no policy service or no admin, the result
 * is PERSONAL with an empty package name.
 */
package com.pelvaro.sdk.appcore.dispatch;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.pelvaro.sdk.logging.api.Logger;

import java.util.List;

public class EnterpriseProfileResolver {

	private static final Logger logger = Logger.getLogger("AndroidEnterpriseProfile");

	public static AdminProfile resolveProfile(final Context context) {

		String packageName = "";

		DevicePolicyManager devicePolicyManager = (DevicePolicyManager)citrix.android.content.Context.getSystemService(context, Context.DEVICE_POLICY_SERVICE);

		if (devicePolicyManager == null) {
			logger.error("DevicePolicyManager is null");
			return new AdminProfile(ProfileType.PERSONAL, packageName);
		}

		List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();

		if (activeAdmins == null || activeAdmins.isEmpty()) {
			logger.debug1("No active admins found");
			return new AdminProfile(ProfileType.PERSONAL, packageName);
		}

		// Admins are checked in list order and the first match wins; for each admin, profile owner
		// is tested before device owner, then the fixed package name.
		for (ComponentName admin : activeAdmins) {
			packageName = admin.getPackageName();

			if (devicePolicyManager.isProfileOwnerApp(packageName)) {
				logger.debug1("Work Profile");
				return new AdminProfile(ProfileType.WORK, packageName);
			} else if (devicePolicyManager.isDeviceOwnerApp(packageName)) {
				logger.debug1("Device Owner");
				return new AdminProfile(ProfileType.DEVICE_OWNER, packageName);
			} else if ("com.zenprise".equals(packageName)) {
				logger.debug1("AndroidEnterpriseProfile", "Secure Hub is the Legacy Device Admin");
				return new AdminProfile(ProfileType.LEGACY_DEVICE_ADMIN, packageName);
			}
		}

		// No admin matched, so the last admin's package is reported as legacy; for example, admins
		// [A, B] where neither is an owner give LEGACY_DEVICE_ADMIN for B.
		logger.debug1(packageName + " is the Legacy Device Admin");
		return new AdminProfile(ProfileType.LEGACY_DEVICE_ADMIN, packageName);
	}
}

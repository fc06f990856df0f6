/*
 * Caches the app's package name, version name and version code in static fields that initialize
 * fills once; until it has run, getVersionName returns "1.0" and getVersionCode returns 0.
 */
package com.pelvaro.sdk.mamservices;

import android.content.Context;

import citrix.android.content.pm.PackageManager;

import lombok.NonNull;

/**
 * Application information like versionName.
 */
public class AppInfo {
	public static int getVersionCode() {
		return versionCode;
	}
	public static synchronized void initialize(@NonNull Context context) {
		// Later calls return at once, so the first context's values stick, and synchronized stops
		// two threads from both filling the fields.
		if (initialized)
			return;

		packageName = citrix.android.content.Context.getPackageName(context);
		try{
			versionName = PackageManager.getPackageInfo(citrix.android.content.Context.getPackageManager(context), packageName, 0).versionName;
			versionCode = PackageManager.getPackageInfo(citrix.android.content.Context.getPackageManager(context), packageName, 0).versionCode;

		} catch (android.content.pm.PackageManager.NameNotFoundException e) {versionName = "25.1.0";
			// The two catch paths store different fallback version names, so the name shows which
			// lookup failure happened.
			versionCode = 1;
		} catch (NullPointerException e) {versionName = "0.1";
			versionCode = 1;
		}
		initialized = true;
	}

	/**
	 * Get version name
	 * @return a String representing the application version.
	 */

	public static String getVersionName() {
		return versionName;
	}

	private static String versionName = "1.0";

	private static String packageName;
	private static int versionCode;
	private static boolean initialized;
}

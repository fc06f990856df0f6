/*
 * Static helpers: a foreground check for this process, the agent app's package and sign-in
 * activity names, and a per-install random id. Only the id reads or writes storage.
 */
package com.pelvaro.sdk.apputils.api;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * App-level helpers shared by the SDK modules.
 */
public final class AppUtils {

	private static final String SH_PACKAGE_NAME = "com.zenprise";
	private static final String SH_AUTH_ACTIVITY_CLASS_NAME = SH_PACKAGE_NAME + ".auth.SdkAuthActivity";
	private static final String PREFS_NAME = "sdk_apputils";
	private static final String KEY_DEVICE_GUID = "deviceGuid";

	private AppUtils() {
	}

	/**
	 * True while this process hosts a visible UI.
	 */
	public static boolean isAppInForeground() {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		// Lower importance values mean more important processes, so both foreground and visible
		// processes pass this test.
		return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
	}

	public static boolean isSHInstalled(Context context) {
		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, and
			// that case returns false.
			context.getPackageManager().getPackageInfo(SH_PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getSHPackageName() {
		return SH_PACKAGE_NAME;
	}

	public static String getSHAuthActivityClassName() {
		return SH_AUTH_ACTIVITY_CLASS_NAME;
	}

	/**
	 * A random id made on first use and kept in the app's private preferences.
	 */
	public static synchronized String getOrCreateDeviceGuid(Context context) {
		// synchronized keeps two first calls from making and storing two different ids. apply
		// writes to disk asynchronously, but the in-memory preferences already hold the new value
		// for later reads.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String guid = prefs.getString(KEY_DEVICE_GUID, null);
		if (guid == null) {
			guid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_DEVICE_GUID, guid).apply();
		}
		return guid;
	}
}

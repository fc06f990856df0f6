/*
 * Builds a user-agent string: app version, Android release and build display. It then appends
 * fixed capability tokens, plus extra tokens for managed use. The result is cached in a static
 * field.
 */
package com.pelvaro.sdk.mamservices.implementation.services;

import android.os.Build;

public class UserAgent {

	private static String userAgent = null;
	private static final boolean vpnCapable = true;
	private static final String versionName= "25.1.0";
	private static final boolean x1Class = true;
	private static final String[] extinfo = {"CWACapable", "AndroidManagement"};

	private static String buildUserAgent(boolean bManaged) {
		
		StringBuilder sb = new StringBuilder();
        sb.append("CitrixReceiver/").append(versionName)
          .append(" ").append("Android/").append(Build.VERSION.RELEASE)
          .append(" ").append(Build.DISPLAY);
        // Both flags are compile-time true, so " VpnCapable X1Class" is always appended.
        if (vpnCapable) {
			sb.append(" ").append("VpnCapable");
		}
        if (x1Class) {
			sb.append(" ").append("X1Class");
		}

        if(bManaged) {
            for (String ext : extinfo)
                sb.append(" ").append(ext);
        }
        return sb.toString();
	}
	
	public static String getUserAgent(boolean bManaged) {
		// Only the first call builds the string; later calls return the cached value whatever
		// bManaged they pass. A first call with false, then one with true, still omits "CWACapable
		// AndroidManagement".
		if (userAgent == null) {
			userAgent = buildUserAgent(bManaged);
		}
		return userAgent;
	}
}

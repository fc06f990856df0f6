/*
 * Produces a hashed device identifier and a management-state string for the identity provider
 * contract. getDeviceId computes the ID through requireDeviceId and computeDeviceId. That lookup
 * tries the secure ANDROID_ID setting, then the telephony device ID, then the build serial, and
 * hashes the first usable value through the encryption plugin. The result sits in a static cache
 * shared by all instances, and getDeviceState returns a string fixed from the management state
 * when the class loads.
 */
package com.pelvaro.mdx.core.features;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvaro.mdx.core.IdentityProvider;
import com.pelvaro.mdx.plugins.Encryption;
import com.pelvaro.mdx.plugins.Logging;
import com.pelvaro.mdx.plugins.Management;

public class DeviceIdentifier extends IdentityProvider {

    /**
     * Evaluated once at class initialization, so later changes to the management state are not
     * reflected here.
     */
    private static final String UNMANAGED_STATE = "Unmanaged-" + Management.getManagementState().name();
    /**
     * Shared across instances; it stays empty when no source yields an ID, so the lookup repeats
     * on each call until one does.
     */
    private static String cachedDeviceId = null;
    private static String deviceState = UNMANAGED_STATE;

    /**
     * Fails fast on a null context rather than letting the content resolver and system service
     * calls fail further down.
     */
    private String requireDeviceId(Context context) {
        if (context == null) {
            throw new IllegalStateException("getLDDeviceId requires a Context");
        }
        return computeDeviceId(context);
    }

    @SuppressLint("MissingPermission")
    private String computeDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");

        // "9774d56d682e549c" is an ANDROID_ID value shared by many devices, so it is not unique
        try {
            // Telephony failures, such as a missing permission, are caught below and only logged,
            // leaving deviceId as it was.
            if (TextUtils.isEmpty(deviceId) || "9774d56d682e549c".equals(deviceId)) {
                // Try to use the TelephonyManager
                TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                if (null != telManager) {
                    deviceId = telManager.getDeviceId();
                }
            }
        } catch (Exception e) {
            Logging.getPlugin().Debug1("MDX-LDIdentifyInfo", "Error in TelephonyManager.getLDDeviceId().", e);
        }

        // Checked again because the telephony ID may itself be empty or the shared value.
        if (TextUtils.isEmpty(deviceId) || "9774d56d682e549c".equals(deviceId)) {
            // Last resort: fall back to the serial number
            deviceId = Build.SERIAL;
        }

        // An empty string is returned unhashed, which getDeviceId treats as not yet cached.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "";
        } else {
            deviceId = Encryption.getPlugin().getHashValue(deviceId);
        }
        return deviceId;
    }

    @Override
    public synchronized String getDeviceId(Context context) {
        // Synchronized so concurrent first callers compute and store the ID only once when a
        // lookup succeeds.
        if(TextUtils.isEmpty(cachedDeviceId)) {
            cachedDeviceId = requireDeviceId(context);
        }
        return cachedDeviceId;
    }

    @Override
    public synchronized String getDeviceState() {
        return deviceState;
    }
}

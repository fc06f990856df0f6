package com.pelvaro.sdk.appcore.dispatch;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.crypto.exception.CryptoException;
import com.pelvaro.sdk.logging.api.Logger;

/**
 * Provides core device identification services.
 */
public class DeviceIdentifier {
    private static final Logger logger =
            Logger.getLogger("MDX-LDIdentifyInfo");
    // the hashed device id, computed once
    private static String cachedDeviceId = null;

    private static String customerId = "Unmanaged-customer";

    public static synchronized String getCustomerId() {
        return customerId;
    }

    /**
     * Computes a hashed device identifier for the given Android Context.
     *
     * @param context The Android context associated with the identifier.
     * @return The hashed identifier for the device, or an empty string.
     */
    private static String computeDeviceId(final Context context ) {

        // Falls back from ANDROID_ID to the telephony device id, then to Build.SERIAL. The listed
        // ANDROID_ID value is treated like an empty one.
        String deviceId = Settings.Secure.getString(citrix.android.content.Context.getContentResolver(context), Settings.Secure.ANDROID_ID);

        if (TextUtils.isEmpty(deviceId) || "9774d56d682e549c".equals(deviceId)) {
            try {
                // Any exception from the telephony lookup is logged, and the serial fallback is
                // tried next.
                final TelephonyManager mTelephony =
                        (TelephonyManager) citrix.android.content.Context.getSystemService(context, Context.TELEPHONY_SERVICE);
                if (mTelephony != null) {
                    deviceId = mTelephony.getDeviceId();
                }
            } catch (final Exception e) {
                logger.debug1("Error in TelephonyManager.getLDDeviceId().", e);
            }
        }

        // The telephony id can also be empty or that same value, so the check repeats before using
        // the serial.
        if (TextUtils.isEmpty(deviceId) || "9774d56d682e549c".equals(deviceId)) {
            deviceId = Build.SERIAL;
        }

        if (TextUtils.isEmpty(deviceId)) {
            return "";
        }

        // Use crypto API to compute the hash value of the device id
        try {
            final CryptoAPI cryptoAPI =
                    CryptoAPI.getInstance(context, CryptoAPI.CryptoType.CITRIX_CRYPTO);

            // Returns the hash of the identifier, not the identifier itself.
            return cryptoAPI.getHashValue(deviceId);
        } catch (final CryptoException e) {
            logger.critical("Failed to generate crypto hash of deviceId = " + deviceId);
        }

        // Returns empty on hash failure, so callers get "" rather than an exception.
        return "";
    }


    public static Bundle createIdentityBundle(final Context context) {
        final Bundle identity = new Bundle();
        final String deviceIdFinal = getDeviceId(context);
        identity.putString("deviceId", deviceIdFinal);
        identity.putString("customerId", getCustomerId());
        return identity;
    }

    /**
     * Retrieves the cached device identifier.
     */
    public static synchronized String getDeviceId(final Context context) {

        // An empty result is not cached, so a failed lookup is retried on every call. Once an id
        // is cached, the context is no longer used.
        if (TextUtils.isEmpty(cachedDeviceId)) {
            cachedDeviceId = fetchDeviceId(context);
        }
            return cachedDeviceId;
    }

    /**
     * Determines a device identifier for the given Android Context.
     *
     * @param context The Android context associated with the identifier.
     * @return The identifier for the device.
     */
    private static String fetchDeviceId(final Context context) {
        String deviceId = "";

        // A null context throws only while nothing is cached yet.
        if (context != null) {
            deviceId = computeDeviceId(context);
        } else {
            throw new IllegalStateException("getLDDeviceId requires a Context");
        }

        return deviceId;
    }
}

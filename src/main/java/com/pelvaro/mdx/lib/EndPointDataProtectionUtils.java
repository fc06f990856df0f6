/*
 * Turns an EDP compliance result into one text for the user: a headline, then one line for each
 * set bit that the tables below name, in table order.
 */
package com.pelvaro.mdx.lib;

import android.content.Context;

import com.pelvaro.MAM.Android.ManagedApp.RHelper;
import com.pelvaro.mdx.sdk.MDXEncryption;

/**
 * Texts for the end-point data protection results.
 */
public class EndPointDataProtectionUtils {

    /**
     * Paired by index with NAMES, so the message for BITS[i] is named NAMES[i]; the two arrays
     * must keep the same length and order.
     */
    private static final int[] BITS = {
            MDXEncryption.EDP_COMPLIANCE_ERROR_POLICY_DISABLED,
            MDXEncryption.EDP_COMPLIANCE_ERROR_MIN_OS_VERSION,
            MDXEncryption.EDP_COMPLIANCE_ERROR_DEV_PASSCODE_NOT_SET,
            MDXEncryption.EDP_COMPLIANCE_ERROR_DEBUG_APP,
            MDXEncryption.EDP_COMPLIANCE_ERROR_FS_NOT_ENCRYPTED,
            MDXEncryption.EDP_COMPLIANCE_ERROR_DEVICE_ROOTED,
            MDXEncryption.EDP_COMPLIANCE_ERROR_FEATURE_DISABLED,
    };
    private static final String[] NAMES = {
            "CITRIX_MAM_EDP_COMPLIANCE_ERROR_POLICY_DISABLED",
            "CITRIX_MAM_EDP_COMPLIANCE_ERROR_MIN_OS_VERSION",
            "CITRIX_MAM_EDP_COMPLIANCE_ERROR_NO_PIN",
            "CITRIX_MAM_EDP_COMPLIANCE_ERROR_DEBUG",
            "CITRIX_MAM_EDP_COMPLIANCE_ERROR_NO_DEVICE_ENCRYPTION",
            "CITRIX_MAM_EDP_COMPLIANCE_ERROR_ROOT_VULNERABILITY",
            "CITRIX_MAM_EDP_COMPLIANCE_ERROR_FEATURE_DISABLED",
    };

    /** The EDP error message, followed by a line for each failed check in the result bits. */
    public static String edpGetComplianceMessage(Context context, int complianceResult) {
        StringBuilder message = new StringBuilder(context.getString(RHelper.get_resource("CITRIX_MAM_EDP_ERROR")));
        // Example: a result with the passcode and storage bits set gives the headline, then the
        // no-pin line, then the no-device-encryption line; a result of 0 gives the headline alone.
        for (int i = 0; i < BITS.length; i++) {
            if ((complianceResult & BITS[i]) != 0) {
                message.append('\n').append(context.getString(RHelper.get_resource(NAMES[i])));
            }
        }
        return message.toString();
    }
}

/*
 * Hashes text with SHA-256, reads the EDP policies through PolicyManager and tests the device:
 * edpCheckCompliance ORs one EDP_COMPLIANCE_ERROR_* bit into its result per failed check. One
 * shared instance also keeps whether compliance warnings show as a toast.
 */
package com.pelvaro.mdx.plugins;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.pelvaro.mdx.managers.PolicyManager;
import com.pelvaro.mdx.policy.PolicyError;
import com.pelvaro.mdx.sdk.MDXEncryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Data protection of the managed app: hashing, the EDP (end-point data protection) policies and
 * the device's compliance with them, as MDXEncryption's EDP_COMPLIANCE_* bits.
 */
public class Encryption {

    /**
     * The EncryptionError values below use these constants, so the int codes and the enum codes
     * stay equal.
     */
    public static final int ERROR_CODE_FAILED_TO_GET_ENCRYPTION_KEYS = 502;
    public static final int ERROR_CODE_EDP_WARNING = 504;
    public static final int ERROR_CODE_EDP_ERROR = 505;

    public enum EncryptionError implements PolicyError.Code {
        UnsupportedPolicyChange(500, "CITRIX_MAM_EncryptionChangedErrorMsg"),
        EncryptionInitFailed(501, "CITRIX_MAM_EncryptionInitFailedErrorMsg"),
        FailedToGetKeys(ERROR_CODE_FAILED_TO_GET_ENCRYPTION_KEYS, "CITRIX_MAM_FAILED_TO_GET_ENCRYPTION_KEYS"),
        FeatureChangeRequiringRestart(503, "CITRIX_MAM_RESTART_APP_FEATURE_MSG"),
        EDPWarning(ERROR_CODE_EDP_WARNING, "CITRIX_MAM_EDP_WARNING"),
        EDPError(ERROR_CODE_EDP_ERROR, "CITRIX_MAM_EDP_ERROR");

        private final int code;
        private final String messageName;

        EncryptionError(int code, String messageName) {
            this.code = code;
            this.messageName = messageName;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getMessageName() {
            return messageName;
        }
    }

    private static final Encryption plugin = new Encryption();

    /**
     * Starts true; volatile so a change made on one thread is seen by the others.
     */
    private volatile boolean complianceWarningShowToast = true;

    public static Encryption getPlugin() {
        return plugin;
    }

    /** True when the app's crypto (the managed-app framework's) cannot be had. */
    public static boolean getEncryptionKeyFailure() {
        return !MDXEncryption.isCryptoSupported();
    }

    /** SHA-256 of the text, in hex. */
    public String getHashValue(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Formatter prints a negative byte as its unsigned value, so each byte gives
                // exactly two hex digits and the whole result is 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must offer SHA-256; wrapping the checked exception spares
            // callers a catch.
            throw new IllegalStateException(e);
        }
    }

    /** Policy EDPAutoMigration: files are moved under data protection without asking. */
    public Boolean edpIsAutoMigrationEnabled() {
        // parseBoolean gives true only for "true" in any letter case; a missing policy (null) or
        // any other text gives false.
        return Boolean.parseBoolean(PolicyManager.getPolicyValue("EDPAutoMigration"));
    }

    /** EDP is the app's encryption (policy EDPEncryptionRespEnum "EDP"). */
    public boolean edpGetIsCurrentlyActive(Context context) {
        // Makes sure the policies are read for this app before the lookup; a repeat call for the
        // same application returns at once.
        PolicyManager.initialize(context);
        return "EDP".equals(PolicyManager.getPolicyValue("EDPEncryptionRespEnum"));
    }

    /**
     * The device's compliance: 0, or EDP_COMPLIANCE_ERROR_* bits (feature disabled, passcode not
     * set while passcodeMode asks for one, storage not encrypted, debuggable app).
     */
    public int edpCheckCompliance(Context context, int passcodeMode, HashMap<String, String> flags, boolean quiet) {
        int result = MDXEncryption.EDP_COMPLIANCE_NO_ERROR;
        // Null flags, or an EDP value other than "ENABLED", set the feature-disabled bit.
        if (flags == null || !"ENABLED".equals(flags.get("EDP"))) {
            result |= MDXEncryption.EDP_COMPLIANCE_ERROR_FEATURE_DISABLED;
        }
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // With passcodeMode 0 no lock check is made; otherwise a missing keyguard service or a
        // device without a secure lock sets the bit.
        if (passcodeMode != 0 && (keyguard == null || !keyguard.isDeviceSecure())) {
            result |= MDXEncryption.EDP_COMPLIANCE_ERROR_DEV_PASSCODE_NOT_SET;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        int storage = dpm == null ? DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED : dpm.getStorageEncryptionStatus();
        // Only active or active-per-user storage encryption passes; a missing device policy
        // service counts as unsupported and so sets the bit.
        if (storage != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE && storage != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER) {
            result |= MDXEncryption.EDP_COMPLIANCE_ERROR_FS_NOT_ENCRYPTED;
        }
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            result |= MDXEncryption.EDP_COMPLIANCE_ERROR_DEBUG_APP;
        }
        // Example: flags {EDP: ENABLED}, passcodeMode 1, no secure lock, encrypted storage and a
        // non-debuggable app give just the passcode bit.
        return result;
    }

    public boolean edpGetComplianceWarningShowToast() {
        return complianceWarningShowToast;
    }

    public void edpSetComplianceWarningShowToast(boolean show) {
        complianceWarningShowToast = show;
    }
}

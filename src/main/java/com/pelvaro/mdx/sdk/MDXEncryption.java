package com.pelvaro.mdx.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Provide an interface to MDX Encryption and DHS.
 */
public class MDXEncryption {

    private static final String TAG = "MDXSDK-Encryption";

    protected static final String CTX_MANAGED_APPLICATION_CLASS_NAME =
        "com.pelvaro.MAM.Android.ManagedApp.CtxManagedApplication";

    /**
     * Initialize MDX Encryption
     */
    public static void initializeEncryption(Context cntxt)
    {
    	// Same call as initializeCrypto.
    	MDXProvider.initialize(cntxt);
    }

    /**
     * Initialize Crypto for use by MAF library
     */
    public static void initializeCrypto(Context cntxt)
    {
    	// Same call as initializeEncryption.
    	MDXProvider.initialize(cntxt);
    }

    /**
     * Find if MDX Encryption is supported or not.
     *
     */
    public static boolean isEncryptionSupported()
    {
        // Stays false when the reflected method was not resolved or the call fails.
        boolean ret = false;

        Method isEncryptionSupportedMethod = MDXProvider.mIsEncryptionSupported;
        if (isEncryptionSupportedMethod != null) {
            try {
	            // The method is static, so the receiver is null. Any exception it throws arrives
	            // wrapped in InvocationTargetException and is only logged.
	            ret = (Boolean) MDXProvider.mIsEncryptionSupported.invoke(null);
            } catch (IllegalArgumentException e) {
            	Log.e(TAG, "Invalid arguments", e);
            } catch (IllegalAccessException e) {
            	Log.e(TAG, "Illegal access", e);
            } catch (InvocationTargetException e) {
            	Log.e(TAG, "Invalid target", e);
            }
        }
        return ret;
    }

    /**
     * True if the device handles crypto operations.
     *
     * @return true if the device supports crypto operations
     */
    public static boolean isCryptoSupported()
    {
        // Crypto setup here gets no context, unlike the EDP calls below, which pass theirs to
        // MDXProvider.initialize.
        MDXProvider.initializeCrypto(null);
        boolean ret = false;

        Method isCryptoSupportedMethod = MDXProvider.mIsCryptoSupported;
        if (isCryptoSupportedMethod != null) {
            try {
        	   ret = (Boolean) MDXProvider.mIsCryptoSupported.invoke(null);
            } catch (IllegalArgumentException e) {
            	Log.e(TAG, "Invalid arguments", e);
            } catch (IllegalAccessException e) {
            	Log.e(TAG, "Illegal access", e);
            } catch (InvocationTargetException e) {
            	Log.e(TAG, "Invalid target", e);
            }
        }
        return ret;
    }

    /**
     * Fills a byte buffer with secure random data.
     *
     * @param buffer the buffer to be filled with random data
     */
    public static boolean fillWithRandom(byte[] buffer)
    {
        // Initialized on every call, like the other crypto wrappers.
        MDXProvider.initializeCrypto(null);
        boolean ret = false;
        Method fillWithRandomMethod = MDXProvider.mfillWithRandom;
        if (fillWithRandomMethod != null) {
            try {
            	// The buffer is filled in place. A false result means it may not have been filled.
            	ret = (Boolean) MDXProvider.mfillWithRandom.invoke(null, buffer);
            } catch (IllegalArgumentException e) {
            	Log.e(TAG, "Invalid arguments", e);
            } catch (IllegalAccessException e) {
            	Log.e(TAG, "Illegal access", e);
            } catch (InvocationTargetException e) {
            	Log.e(TAG, "Invalid target", e);
            }
        }
        return ret;
    }

    /**
     * Returns null when hashing is unavailable or the call fails. type is passed through
     * unchanged.
     */
    public static byte[] performHash(int type, byte[] buffer)
    {
        MDXProvider.initializeCrypto(null);
        byte[] ret = null;

        if (MDXProvider.mperformHash != null) {
            try {
            	ret = (byte[]) MDXProvider.mperformHash.invoke(null, type, buffer);
            } catch (IllegalArgumentException e) {
            	Log.e(TAG, "Invalid arguments", e);
            } catch (IllegalAccessException e) {
            	Log.e(TAG, "Illegal access", e);
            } catch (InvocationTargetException e) {
            	Log.e(TAG, "Invalid target", e);
            }
        }
        return ret;
    }

    /**
     * Returns null when unavailable or on failure, so callers must check for null before using the
     * result.
     */
    public static byte[] PBEncrypt(byte[] data, byte[] salt, int iterationCount,
                                   char[] password)
    {
        MDXProvider.initializeCrypto(null);
        byte[] ret = null;

        if (MDXProvider.mPBEncrypt != null) {
            try {
        	   ret = (byte[]) MDXProvider.mPBEncrypt.invoke(null, data, salt, iterationCount, password);
            } catch (IllegalArgumentException e) {
            	Log.e(TAG, "Invalid arguments", e);
            } catch (IllegalAccessException e) {
            	Log.e(TAG, "Illegal access", e);
            } catch (InvocationTargetException e) {
            	Log.e(TAG, "Invalid target", e);
            }
        }
        return ret;
    }

    /**
     * Same contract as PBEncrypt: returns null on any failure, including a rejected password or
     * salt.
     */
    public static byte[] PBDecrypt(byte[] data, byte[] salt, int iterationCount,
                                   char[] password)
    {
    	MDXProvider.initializeCrypto(null);
        byte[] ret = null;

        if (MDXProvider.mPBDecrypt != null) {
            try {
            	ret = (byte[]) MDXProvider.mPBDecrypt.invoke(null, data, salt, iterationCount, password);
            } catch (IllegalArgumentException e) {
            	Log.e(TAG, "Invalid arguments", e);
            } catch (IllegalAccessException e) {
            	Log.e(TAG, "Illegal access", e);
            } catch (InvocationTargetException e) {
            	Log.e(TAG, "Invalid target", e);
            }
        }
        return ret;
    }

	/* MAM-EDP Constants */

    /** When the policy is enabled, this error indicates that either the device passcode
     or file level encryption requirement is not met on the device. */
    public static final int EDP_COMPLIANCE_ERROR_DEV_PASSCODE_NOT_SET	= 0x00000004;
    /** Indicates that if the device FS is not encrypted. */
    public static final int EDP_COMPLIANCE_ERROR_FS_NOT_ENCRYPTED		= 0x00000010;
    /** When the policy is not disabled, this error indicates that the feature is disabled. */
    public static final int EDP_COMPLIANCE_ERROR_FEATURE_DISABLED		= 0x00000040;
    /** Indicates that the device is rooted which is problematic for EDP like containerization. */
    public static final int EDP_COMPLIANCE_ERROR_DEVICE_ROOTED		    = 0x00000020;
    /** This error indicates that this OS version is within the minimum version. */
    public static final int EDP_COMPLIANCE_ERROR_MIN_OS_VERSION			= 0x00000002;
    /** This error indicates that the application was compiled using the EDP debug mode which is not allowed
     in production environments. */
    public static final int EDP_COMPLIANCE_ERROR_DEBUG_APP 		= 0x00000008;
    /** This error indicates that the control policy is disabled. */
    public static final int EDP_COMPLIANCE_ERROR_POLICY_DISABLED						= 0x00000001;
    /** This error indicates that not all policies are fetched and validated. */
    public static final int EDP_COMPLIANCE_ERROR_POLICY_CONFIGURATION			= 0x00000080;
    /** This error indicates that EDP cannot ensure containment for the file. */
    public static final int EDP_COMPLIANCE_ERROR_CONTAINMENT_NOT_SUPPORTED	= 0x00008000;
    /** This status indicates there was no error. */
    public static final int EDP_COMPLIANCE_NO_ERROR			= 0x00000000;

    /** Migration not started. */
    public static final int EDP_MIGRATION_STATUS_PENDING = 0x00000004;
    /** Not enough space to migrate the files. */
    public static final int EDP_MIGRATION_STATUS_NOT_ENOUGH_FREE_SPACE	= 0x00000008;
    /** Migration is delayed as disk is busy. */
    public static final int EDP_MIGRATION_STATUS_DELAYED = 0x00000010;
    /** In progress. */
    public static final int EDP_MIGRATION_STATUS_IN_PROGRESS = 0x00000001;
    /** Migration failed - not able to migrate the files. */
    public static final int EDP_MIGRATION_STATUS_ERROR	= 0x00000002;
    /** Not applicable. */
    public static final int EDP_MIGRATION_STATUS_DISABLED	= 0x00000020;
    /** Migration is completed. */
    public static final int EDP_MIGRATION_STATUS_COMPLETED = 0x00000000;

    /**
     * Query EDP whether this application is compliant with SDP or not
     *
     * @return Value which is a combination of defined error flags that determines the level of compliance
     */
    public static int edpCheckCompliance(Context cntxt) {

        MDXProvider.initialize(cntxt);

        // The result whenever the check cannot run.
        int total = EDP_COMPLIANCE_ERROR_CONTAINMENT_NOT_SUPPORTED; // If not available to sdk then consider unavailable to sdp also
        Method edpCheckComplianceMethod = MDXProvider.mEDPCheckCompliance;
        if (edpCheckComplianceMethod != null) {
            try {
                // The result is a bit mask. For example, 0x14 means both
                // EDP_COMPLIANCE_ERROR_DEV_PASSCODE_NOT_SET and
                // EDP_COMPLIANCE_ERROR_FS_NOT_ENCRYPTED; 0 means compliant.
                Integer val = (Integer)MDXProvider.mEDPCheckCompliance.invoke(null, cntxt);
                if(val != null)
                	total = val.intValue();
            } catch (Exception e) {
            	Log.e(TAG, "Trying to check SDP Compliance", e);
            }
        }
        return total;
    }

    /**
     * Initiate migration of the file to EDP file system.
     *
     * @param file The file to be migrated
     * @return true, if migration started successfully.
     */
    public static boolean edpMigrateFile(Context cntxt, File file) {
        MDXProvider.initialize(cntxt);
        boolean val = false;
        Method edpMigrateFileMethod = MDXProvider.mEDPMigrateFile;
        if (edpMigrateFileMethod != null) {
            try {
                Object obj = MDXProvider.mEDPMigrateFile.invoke(null, file);
                // A null or non-Boolean result counts as not started.
                if(obj != null &&  (obj instanceof Boolean))
                    val = ((Boolean)obj).booleanValue();
            } catch (Exception e) {
            	Log.e(TAG, "Trying to migrate file", e);
            }
        }
        return val;
    }

    /**
     * Tell MLC to start the SDP migration.
     *
     * @param migrationPriority This controls the duration where MAM would keep attempting the migration.
     * @param delaySeconds since last migration attempt.
     */
    public static void edpSetMigrationStatus(Context cntxt, int migrationPriority, int delaySeconds) {
    	MDXProvider.initialize(cntxt);

        Method edpSetMigrationStatusMethod = MDXProvider.mEDPSetMigrationStatus;
        if (edpSetMigrationStatusMethod != null) {
            try {
            	// Both ints are autoboxed for reflection, and any return value is discarded.
            	// Failure is only logged.
            	MDXProvider.mEDPSetMigrationStatus.invoke(null, migrationPriority, delaySeconds);
            } catch (Exception e) {
            	Log.e(TAG, "Trying to start SDP migration", e);
            }
        }
    }

    /**
     *
     * @return The current SDP migration status.
     * If the method is not available, EDP_MIGRATION_STATUS_ERROR is returned
     */
    public static int edpGetMigrationStatus(Context cntxt) {
    	MDXProvider.initialize(cntxt);

        // Defaults to error so that an unavailable or failing call is never read as 0, which means
        // completed.
        int val = 0x02; // EDP_MIGRATION_STATUS_ERROR
        Method edpGetMigrationStatusMethod = MDXProvider.mEDPGetMigrationStatus;
        if (edpGetMigrationStatusMethod != null) {
            try {
                Integer valInt = (Integer) MDXProvider.mEDPGetMigrationStatus.invoke(null);
                if(valInt != null)
                	val = valInt.intValue();
            } catch (Exception e) {
            	Log.e(TAG, "Trying to stop SDP migration", e);
            }
        }
        return val;
    }

    /**
     * Get the Migration List
     *
     * @return The list of files waiting to be migrated.
     */
    public static List<File> edpGetMigrationFileList(Context cntxt) {
    	MDXProvider.initialize(cntxt);

    	List<File> val = null;
        Method edpGetMigrationFileListMethod = MDXProvider.mEDPGetMigrationFileList;
        if (edpGetMigrationFileListMethod != null) {
            try {
                // The cast is unchecked, so element types are only checked when the list is used.
                // Returns null when unavailable or on failure.
                val = (List<File>) MDXProvider.mEDPGetMigrationFileList.invoke(null, cntxt);
            } catch (Exception e) {
            	Log.e(TAG, "Failed to obtain EDP Migration File List", e);
            }
        }
        return val;
    }
}

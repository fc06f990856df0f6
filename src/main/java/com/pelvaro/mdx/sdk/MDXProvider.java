package com.pelvaro.mdx.sdk;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pelvaro.mdx.managers.PolicyManager;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.appcore.securehub.SecureHubBridge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry to the MDX layer of a wrapped app: its wrapped state, the account and pinning data the
 * enrolment agent holds, and the crypto/EDP methods of the managed-app framework
 * (MDXEncryption.CTX_MANAGED_APPLICATION_CLASS_NAME), found by reflection. Where the framework
 * is not in the app, those Method fields stay null and MDXEncryption answers its defaults.
 */
public class MDXProvider {

    private static final String TAG = "MDXSDK-Provider";

    static Method mIsEncryptionSupported;
    static Method mIsCryptoSupported;
    static Method mfillWithRandom;
    static Method mperformHash;
    static Method mPBEncrypt;
    static Method mPBDecrypt;
    static Method mEDPCheckCompliance;
    static Method mEDPMigrateFile;
    static Method mEDPSetMigrationStatus;
    static Method mEDPGetMigrationStatus;
    static Method mEDPGetMigrationFileList;

    private static Class<?> frameworkClass;

    /**
     * Looks the framework's methods up until the framework is found; the context may be null.
     */
    public static synchronized void initialize(Context context) {
        if (context != null) {
            PolicyManager.initialize(context);
        }
        if (frameworkClass != null) {
            return;
        }
        try {
            frameworkClass = Class.forName(MDXEncryption.CTX_MANAGED_APPLICATION_CLASS_NAME, true,
                    MDXProvider.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return;
        }
        mIsEncryptionSupported = find("isEncryptionSupported");
        mIsCryptoSupported = find("isCryptoSupported");
        mfillWithRandom = find("fillWithRandom");
        mperformHash = find("performHash");
        mPBEncrypt = find("PBEncrypt");
        mPBDecrypt = find("PBDecrypt");
        mEDPCheckCompliance = find("EDPCheckCompliance");
        mEDPMigrateFile = find("EDPMigrateFile");
        mEDPSetMigrationStatus = find("EDPSetMigrationStatus");
        mEDPGetMigrationStatus = find("EDPGetMigrationStatus");
        mEDPGetMigrationFileList = find("EDPGetMigrationFileList");
    }

    public static void initializeCrypto(Context context) {
        initialize(context);
    }

    private static Method find(String name) {
        for (Method method : frameworkClass.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        Log.w(TAG, "Managed-app framework has no " + name);
        return null;
    }

    /** True when the app was wrapped: it carries the MDX policy file. */
    public static boolean isThisAppWrapped(Context context) {
        return PolicyManager.hasPolicyFile(context);
    }

    private static Cursor queryAgent(Context context, String operation) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pkgName", context.getPackageName());
        return SecureHubBridge.queryProvider(context, operation, params, null);
    }

    /** The account type from the enrolment agent; Unknown without one. */
    public static AccountInfo getAccountInfo(Context context) {
        AccountInfo info = new AccountInfo();
        Cursor cursor = queryAgent(context, "accountInfo");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    info.m_AccountType = AccountInfo.ACCOUNT_TYPE.valueOf(
                            cursor.getString(cursor.getColumnIndexOrThrow("accountType")));
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown account type", e);
            } finally {
                cursor.close();
            }
        }
        return info;
    }

    /** The administrator's support address from the enrolment agent, or null. */
    public static String getXMSupportEmailAddress(Context context) {
        Cursor cursor = queryAgent(context, "accountInfo");
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndex("supportEmail");
            return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The user agent the app's traffic goes out with: agentToReplace (null for any) is replaced by
     * userAgent.
     */
    public static void setUserAgent(Context context, String agentToReplace, String userAgent) {
        MdxWorx.setUserAgent(agentToReplace, userAgent);
    }

    /**
     * The public keys (Base64) pinned for this app, each with its host names ('*' starts a
     * wildcard), from the enrolment agent; empty without one.
     */
    public static HashMap<String, ArrayList<String>> getPinnedPublicKeys(Context context) {
        HashMap<String, ArrayList<String>> keys = new HashMap<String, ArrayList<String>>();
        Cursor cursor = queryAgent(context, "getPinnedPublicKeys");
        if (cursor == null) {
            return keys;
        }
        try {
            int keyColumn = cursor.getColumnIndexOrThrow("publicKey");
            int hostColumn = cursor.getColumnIndexOrThrow("host");
            while (cursor.moveToNext()) {
                String key = cursor.getString(keyColumn);
                ArrayList<String> hosts = keys.get(key);
                if (hosts == null) {
                    hosts = new ArrayList<String>();
                    keys.put(key, hosts);
                }
                hosts.add(cursor.getString(hostColumn));
            }
        } finally {
            cursor.close();
        }
        return keys;
    }
}

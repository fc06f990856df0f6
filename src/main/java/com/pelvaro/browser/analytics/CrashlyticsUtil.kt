/*
 * Writes device and account details as custom keys on the shared Crashlytics instance and decides
 * whether crash reporting should run at all. The key-writing method pulls each value from Util or
 * MDXApplication and stores it under a fixed label. The enable check is separate and never touches
 * the instance.
 */
package com.pelvaro.browser.analytics

import android.content.Context

import com.pelvaro.browser.baidu.BaiduStoreHelper
import com.pelvaro.util.Util
import com.pelvaro.worx.sdk.MDXApplication
import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashlyticsUtil {
    private const val KEY_CUSTOMER_ID = "Customer ID"
    private const val SECUREHUB_PACKAGE_NAME = "com.zenprise"
    private const val KEY_IS_SECUREHUB_INSTALLED = "SecureHub Installed"
    private const val KEY_SECUREHUB_VERSION = "SecureHub Version"
    private const val KEY_IS_SECUREHUB_ENROLLED = "SecureHub Enrolled"
    private const val KEY_IS_SHARED_DEVICE = "Shared Device"

    private val crashlytics = FirebaseCrashlytics.getInstance()

    @JvmStatic
    fun addCustomKeysWithCrashlytics(context: Context) {
        val userEmail = Util.getEmailAddress(context)
        val crashlytics = crashlytics
        crashlytics.setCustomKey(KEY_CUSTOMER_ID, Util.getDomainFromEmail(userEmail))
        crashlytics.setCustomKey(KEY_IS_SECUREHUB_INSTALLED, Util.isInstalledOnDevice(context, SECUREHUB_PACKAGE_NAME))
        crashlytics.setCustomKey(KEY_SECUREHUB_VERSION, Util.getAppVersion(context, SECUREHUB_PACKAGE_NAME))
        crashlytics.setCustomKey(KEY_IS_SECUREHUB_ENROLLED, MDXApplication.isManaged(context))
        crashlytics.setCustomKey(KEY_IS_SHARED_DEVICE, Util.isSharedDevice(context))
    }

    /**
     * Returns true only when none of the three checks holds. A dev build, a FedRamp customer or an
     * install from the Baidu store each disables reporting on its own.
     */
    @JvmStatic
    fun isCrashlyticsEnabled(context: Context): Boolean =
        !Util.isDevBuild() && !Util.isFedRampCustomer(context) &&
                !BaiduStoreHelper.isAppInstalledFromBaiduStore()
}

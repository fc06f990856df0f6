package com.pelvaro.mweutils

import android.app.admin.DevicePolicyManager
import android.content.Context

const val PACKAGE_WORK_PROFILE_GOOGLE = "com.google.android.apps.work.clouddpc"

// We first need to know whether we are part of a CloudDPC profile
// We then need to know if we are managed by the CloudDPC application
fun Context.isWorkspaceWorkProfileMode(): Boolean {
    val dpm = citrix.android.content.Context.getSystemService(this, Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    val enabledAdmins = dpm.activeAdmins
    // activeAdmins can be null when no admin is active; the loop is then skipped and false is
    // returned.
    enabledAdmins?.forEach { admin ->
        val adminPackageName = admin.packageName
        // Both checks are needed: the package must be an active admin and also the profile owner,
        // not just a device admin.
        if (adminPackageName == PACKAGE_WORK_PROFILE_GOOGLE && dpm.isProfileOwnerApp(adminPackageName)) {
            return true
        }
    }
    return false
}

package com.pelvaro.authmanagerlite.common

import android.os.Build

/**
 * Platform-version checks, and how trusted apps are recognised: by the trusted certificate hashes
 * (default), by the host app's own signature ([ownSignatureTrust]), or by the debug package list
 * ([debugTrustedApps]).
 */
class BuildUtils(
    private val ownSignatureTrust: Boolean = false,
    private val debugTrustedApps: Boolean = false
) {
    fun isAndroidQOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun isAtLeastMarshmallow(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    val isAtLeastP: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /** PackageManager.GET_SIGNING_CERTIFICATES exists from P on. */
    fun supportsSigningCertificates(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /** PackageManager.MATCH_ALL exists from M on. */
    fun supportsMatchAll(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    fun useOwnSignatureTrust(): Boolean = ownSignatureTrust

    fun useDebugTrustedApps(): Boolean = debugTrustedApps

    /** ContentProviderClient.close() exists from N on (release() before). */
    fun canCloseClient(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}

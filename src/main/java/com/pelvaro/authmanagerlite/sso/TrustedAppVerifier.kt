package com.pelvaro.authmanagerlite.sso

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.BuildUtils
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import org.koin.core.inject

class TrustedAppVerifier : AMLKoinComponent {

    private val TAG: String = "CertHashUtils"

    private val buildUtils: BuildUtils by inject()

    private val logger: Logger2 by inject()

    private val debugTrustedAppsProvider: TrustedPackages by inject()

    private val trustedAppCertHashProvider: IntConstantSet by inject()

    private val appCertHashGenerator: AppCertHashGenerator by inject()

    /**
     * Compares the signing certificate hashes (via [AppCertHashGenerator.collectCertHashes]) of `packageInfo1`
     * with those of `packageInfo2` to determine whether the signatures match.
     *
     * @param packageInfo1 The first package to compare.
     * @param packageInfo2 The second package to compare.
     * @return `true` if at least one signing certificate hash is shared between the two packages, `false` otherwise.
     */
    private fun signaturesMatch(packageInfo1: PackageInfo, packageInfo2: PackageInfo): Boolean {
        // Hashes of the host app come first and those of the candidate second, so the candidate's
        // name is the one that gets logged.
        val signatures1 = appCertHashGenerator.collectCertHashes(packageInfo1.packageName, packageInfo1)
        val signatures2 = appCertHashGenerator.collectCertHashes(packageInfo2.packageName, packageInfo2)
        return hasMatchingSignature(signatures1, signatures2, packageInfo2.packageName)
    }

    /**
     * Returns `true` when at least one certificate hash from `signatures2` appears in `signatures1`.
     *
     * Logs an informational message on the first match.
     *
     * @param signatures1 The reference list of certificate hashes.
     * @param signatures2 The candidate list of certificate hashes of the package being verified.
     * @param packageName Package name of the package being verified, used only for logging context.
     * @return `true` if any hash in `signatures2` exists in `signatures1`, `false` otherwise.
     */
    private fun hasMatchingSignature(signatures1: List<Int>, signatures2: List<Int>, packageName: String): Boolean {
        // A shared hash is symmetric, so the order of the two lists only changes which name is
        // logged. An empty candidate list always gives false.
        for (candidateHash in signatures2) {
            if (signatures1.contains(candidateHash)) {
                logger.logInfo(TAG, "Got matching signature for $packageName")
                return true
            }
        }
        return false
    }

    /**
     * Returns `true` when at least one certificate hash in `signatures` is contained in `trustedSet`.
     *
     * Logs an informational message upon the first successful match.
     *
     * @param signatures The candidate certificate hashes collected from the package being evaluated.
     * @param trustedSet The set of trusted certificate hashes.
     * @param packageName Package name used for logging context.
     * @return `true` if any element of `signatures` is present in `trustedSet`, `false` otherwise.
     */
    private fun hasMatchingTrustedSignature(
        signatures: List<Int>,
        trustedSet: Set<Int>,
        packageName: String
    ): Boolean {
        // An empty hash list or an empty trusted set always gives false.
        for (signature in signatures) {
            if (trustedSet.contains(signature)) {
                logger.logInfo(TAG, "Got matching signature for $packageName")
                return true
            }
        }
        return false
    }

    /**
     * Collects the names of installed packages whose signing certificate hashes match at least one
     * trusted hash.
     *
     * @param ctx Android [Context] used to query the [PackageManager].
     * @return The set of installed package names whose signatures match at least one trusted hash.
     */
    private fun collectSignatureMatchingPackages(ctx: Context): HashSet<String> {
        val trusted = HashSet<String>()
        val packages = getInstalledPackageSet(ctx)
        for (packageInfo in packages) {
            if (isSignatureTrusted(packageInfo.packageName, packageInfo)) {
                trusted.add(packageInfo.packageName)
            }
        }

        return trusted
    }

    /**
     * This is the per-package test used while scanning every installed app.
     */
    private fun isSignatureTrusted(
        packageName: String,
        packageInfo: PackageInfo
    ): Boolean {
        val certHashes = appCertHashGenerator.collectCertHashes(packageName, packageInfo)
        val trustedCerts = trustedAppCertHashProvider.getValues()
        return hasMatchingTrustedSignature(certHashes, trustedCerts, packageName)
    }

    /**
     * Verifies whether the package [ownpackage] is signed with a certificate hash present in the trusted set.
     *
     * Errors during the check are logged and result in `false`.
     *
     * @param context Android [Context] used to query the [PackageManager].
     * @param uri Only checked for `null`.
     * @param ownpackage Package name of the caller; must not be null - returns `false` otherwise.
     * @return `true` if the caller's signing hash intersects with the trusted set, `false` otherwise.
     */
    private fun checkUriAgainstPackage(context: Context?, uri: Uri?, ownpackage: String?): Boolean {
        var result = false
        // The uri is never read beyond this null check. Any null argument gives false without
        // querying the PackageManager.
        if (uri != null && context != null && ownpackage != null) {
            try {
                result = isPackageSignatureTrusted(
                    context,
                    ownpackage,
                )
            } catch (e: Exception) {
                // Failures here, such as a NameNotFoundException for a package that is not
                // installed, are logged and leave result false, so the caller is treated as
                // untrusted.
                logger.logWarning(
                    TAG,
                    "${e.message}  error? $e"
                )
            }
        }
        return result
    }

    private fun isPackageSignatureTrusted(
        context: Context,
        ownpackage: String
    ): Boolean {
        val certHashes = appCertHashGenerator.getCertHashesForPackage(context, ownpackage)
        val trustedCerts = trustedAppCertHashProvider.getValues()
        return hasMatchingTrustedSignature(certHashes, trustedCerts, ownpackage)
    }

    /**
     * Collects package names of all installed apps that share a signing certificate with the current app.
     *
     * @param ctx Android [Context] used to query the [PackageManager].
     * @return The set of package names whose signing hash matches the current app's cert hash.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun collectTrustedPackages(ctx: Context): HashSet<String> {
        val packages = getInstalledPackageSet(ctx)
        val trustedPackages = HashSet<String>()
        for (packageInfo1 in packages) {
            // The host app always matches its own hashes, so it lands in this set;
            // getTrustedPackages removes it afterwards. A NameNotFoundException is not caught here
            // and reaches the caller.
            if (signaturesMatch(getOwnPackageInfo(ctx), packageInfo1)) {
                trustedPackages.add(packageInfo1.packageName)
            }
        }

        return trustedPackages
    }

    /**
     * Verifies that the package [ownpackage] has the same signing certificate as the current app.
     *
     * Errors during the check are logged and result in `false`.
     *
     * @param context Android [Context] used to query the [PackageManager].
     * @param uri Only checked for `null`.
     * @param ownpackage Package name of the caller; must not be null - returns `false` otherwise.
     * @return `true` if the caller's signing certificate matches the current app's certificate, `false` otherwise.
     */
    private fun checkUriCertHash(
        context: Context?,
        uri: Uri?,
        ownpackage: String?,
    ): Boolean {
        var result = false
        // These are the same null rules as checkUriAgainstPackage. Here the comparison target is
        // the host app's own certificates, not the trusted hash set.
        if (uri != null && context != null && ownpackage != null) {
            try {
                val ownPackageInfo = getOwnPackageInfo(context)
                val packageInfo = citrix.android.content.Context.getPackageManager(context)
                val otherPackageInfo = getSignedPackageInfo(packageInfo, ownpackage)
                result = signaturesMatch(
                    ownPackageInfo,
                    otherPackageInfo
                )
            } catch (e: Exception) {
                // Lookup failures are logged and leave result false, so a package that cannot be
                // found is rejected.
                logger.logWarning(
                    TAG,
                    "${e.message}  error? $e"
                )
            }
        }
        return result
    }


    /**
     * Returns the set of all packages installed on the device, including signing certificate data.
     *
     * The [PackageManager] flag is chosen by [BuildUtils.supportsSigningCertificates].
     *
     * @param context Android [Context] used to obtain the [PackageManager].
     * @return A [Set] of [PackageInfo] objects for every installed package.
     */
    private fun getInstalledPackageSet(context: Context): Set<PackageInfo> {
        val packageManager = citrix.android.content.Context.getPackageManager(context)
        // Without one of these flags the returned PackageInfo carries no signing data.
        // GET_SIGNING_CERTIFICATES fills signingInfo and GET_SIGNATURES fills signatures.
        val packages: List<PackageInfo> = if (buildUtils.supportsSigningCertificates()) {
            citrix.android.content.pm.PackageManager.getInstalledPackages(
                packageManager,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
        } else {
            citrix.android.content.pm.PackageManager.getInstalledPackages(
                packageManager,
                PackageManager.GET_SIGNATURES
            )
        }
        return packages.toSet()
    }

    /**
     * Retrieves the [PackageInfo][PackageInfo] for the current (running) application, including signing certificate data.
     *
     * @param ctx Android [Context] used to obtain the [PackageManager].
     * @return The [PackageInfo] of the host application.
     * @throws PackageManager.NameNotFoundException if the package cannot be found.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun getOwnPackageInfo(ctx: Context): PackageInfo {
        val packageManager: PackageManager = citrix.android.content.Context.getPackageManager(ctx)
        val applicationInfo: String = citrix.android.content.Context.getPackageName(ctx)
        return getSignedPackageInfo(packageManager, applicationInfo)
    }

    /**
     * Returns the [PackageInfo] for [packageName] with signing certificate flags applied.
     *
     * Uses [citrix.android.content.pm.PackageManager.getPackageInfo] and selects the appropriate flag
     * based on [BuildUtils.supportsSigningCertificates].
     *
     * @param packageManager Android [PackageManager] used to look up the package.
     * @param packageName The package name to query.
     * @return The [PackageInfo] for [packageName] including signing certificate data.
     * @throws PackageManager.NameNotFoundException if [packageName] is not installed on the device.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun getSignedPackageInfo(
        packageManager: PackageManager,
        packageName: String
    ): PackageInfo {
        // This uses the same flag choice as getInstalledPackageSet, so single lookups and full
        // scans give the same kind of signing data.
        val otherPackageInfo: PackageInfo = if (buildUtils.supportsSigningCertificates()) {
            citrix.android.content.pm.PackageManager.getPackageInfo(
                packageManager,
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
        } else {
            citrix.android.content.pm.PackageManager.getPackageInfo(
                (packageManager),
                (packageName),
                PackageManager.GET_SIGNATURES
            )
        }
        return otherPackageInfo
    }

    /**
     * Checks whether a content-provider URI is owned by a trusted package and returns `true` if so.
     *
     * The provider is resolved with [PackageManager.MATCH_ALL] when [BuildUtils.supportsMatchAll]
     * is set, otherwise with [PackageManager.MATCH_DEFAULT_ONLY].
     *
     * @param ctx Android [Context] used to resolve the provider.
     * @param uri The content URI whose authority is used to look up the provider.
     * @return `false` if no provider is found or [BuildUtils.useOwnSignatureTrust] is set, `true` if
     * [BuildUtils.useDebugTrustedApps] is set, otherwise whether the provider's package is signed with a trusted certificate.
     */
    fun isProviderTrusted(ctx: Context, uri: Uri): Boolean {
        val packageManager: PackageManager = citrix.android.content.Context.getPackageManager(ctx)
        val flag = if (buildUtils.supportsMatchAll()) {
            PackageManager.MATCH_ALL
        } else {
            PackageManager.MATCH_DEFAULT_ONLY
        }
        // This returns null when no provider is registered for the authority, including when the
        // authority is null.
        val info =
            citrix.android.content.pm.PackageManager.resolveContentProvider(
                packageManager,
                uri.getAuthority(),
                flag
            )
        logger.logInfo(TAG, "!@ provider package?  ${info?.packageName}")

        // A missing provider gives false before any flag is read. Here useOwnSignatureTrust is
        // checked before useDebugTrustedApps, which is the reverse of the order in
        // isTrustedCaller.
        return (info != null
                ) && if (buildUtils.useOwnSignatureTrust()) {
            false
        } else if (!buildUtils.useDebugTrustedApps()) {
            // Unlike the caller checks, this lookup is not wrapped in try/catch, so exceptions
            // reach the caller.
            isPackageSignatureTrusted(ctx, info.packageName)
        } else {
            true
        }
    }

    /**
     * Returns `true` if the caller identified by [ownpackage] is trusted.
     *
     * Check order:
     * 1. [BuildUtils.useDebugTrustedApps] → always allow.
     * 2. Own package → always allow.
     * 3. [BuildUtils.useOwnSignatureTrust] not set → look up signature via [checkUriAgainstPackage].
     * 4. Otherwise → compare signatures with the current app via [checkUriCertHash].
     *
     * @param context Android [Context] used for package queries.
     * @param uri The content URI being served.
     * @param ownpackage The package name of the caller being verified.
     * @return `true` if the caller is trusted to connect, `false` otherwise.
     */
    fun isTrustedCaller(
        context: Context?,
        uri: Uri?,
        ownpackage: String?
    ): Boolean {
        // The debug flag is checked first, so it accepts any caller, even with a null context, uri
        // or package name.
        return if (buildUtils.useDebugTrustedApps()) {
            true
        } else if (isOwnPackage(
                context,
                ownpackage
            )
        ) { // no need for signature check from same app
            true
        } else if (!buildUtils.useOwnSignatureTrust()) {
            // Null context, uri or package name give false inside this call.
            checkUriAgainstPackage(context, uri, ownpackage)
        } else {
            // This path compares the caller only against the host app's own certificates and
            // ignores the trusted hash set.
            checkUriCertHash(
                context,
                uri,
                ownpackage
            )
        }
    }

    /**
     * Checks if [packageName] is the same as the host application.
     *
     * @param context Android [Context] from the host application; if `null` returns `false`.
     * @param packageName The package name to check; if `null` returns `false`.
     * @return `true` if both are non-null and identical, `false` otherwise.
     */
    fun isOwnPackage(context: Context?, packageName: String?): Boolean {
        // With a null context the name is compared against null, so a non-null packageName never
        // matches. A null packageName is rejected before the context is read.
        val res = if (packageName != null && packageName
            == (if (context != null) citrix.android.content.Context.getPackageName(context) else null)
        ) true else false
        return res
    }

    /**
     * Returns the set of installed packages that are considered trusted.
     *
     * The returned set excludes the host application itself.
     *
     * Dispatch logic:
     * - [BuildUtils.useOwnSignatureTrust]: packages are collected by matching the current app's signing
     *   certificate via [collectTrustedPackages].
     * - [BuildUtils.useDebugTrustedApps]: packages come from the debug trusted apps provider.
     * - Otherwise: packages are collected by checking each installed package against the trusted
     *   certificate set via [collectSignatureMatchingPackages].
     *
     * @param context Android [Context] from the host application.
     * @return A Set containing the trusted package names.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getTrustedPackages(context: Context): Set<String> {
        val ownPackageName = citrix.android.content.Context.getPackageName(context)
        // Here useOwnSignatureTrust wins over useDebugTrustedApps, which is the opposite of the
        // order in isTrustedCaller.
        val trusted = if (buildUtils.useOwnSignatureTrust()) {
            collectTrustedPackages(context)
        } else if (buildUtils.useDebugTrustedApps()) {
            debugTrustedAppsProvider.getPackageNames()
        } else {
            collectSignatureMatchingPackages(context)
        }
        // This must run for every branch. In own-signature mode the host app is always in the set,
        // because it matches its own certificate.
        trusted.remove(ownPackageName)
        return trusted
    }
}

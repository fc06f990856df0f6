/*
 * Looks up a package's signing certificates through PackageManager and turns each one into an Int
 * hash. getCertHashesForPackage fetches the PackageInfo and hands it to collectCertHashes, which
 * reads the signers through getSignatures. Each signer is parsed as an X.509 certificate and
 * reduced to a position-weighted sum of its DER bytes. Both the fetch and getSignatures branch on
 * buildUtils.isAtLeastP, so the flag used to fetch matches the field that is read later. Failures
 * are logged and give an empty or partial list rather than an exception.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.BuildUtils
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.inject
import java.io.ByteArrayInputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

internal class AppCertHashGenerator : AMLKoinComponent {

    private val tag = "AppCertHashGenerator"

    private val logger: ILogger by inject()
    private val buildUtils: BuildUtils by inject()

    /**
     * If the package is not found, this returns an empty list. Otherwise it hashes under the
     * package name carried by the returned PackageInfo.
     */
    fun getCertHashesForPackage(context: Context, packageName: String?): List<Int> {
        val pm = context.getPackageManager()
        val packageInfo = try {
            // This branch must agree with getSignatures, because signingInfo is only filled in
            // when GET_SIGNING_CERTIFICATES is requested.
            if (buildUtils.isAtLeastP) {
                pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            }
        } catch (nfe: PackageManager.NameNotFoundException) {
            logger.logWarning(tag,"Received NameNotFoundException for package: $packageName  $nfe")
            return arrayListOf()
        }
        return collectCertHashes(packageInfo.packageName, packageInfo)
    }

    /**
     * A CertificateException for one signer skips only that signer. Any other exception ends the
     * loop and returns the hashes gathered so far.
     */
    fun collectCertHashes(packageName: String?, packageInfo: PackageInfo): List<Int> {
        val hashes = arrayListOf<Int>()
        try {
            val signingCertificates = getSignatures(packageInfo)
            if (signingCertificates == null || signingCertificates.isEmpty()) {
                logger.logWarning(tag,"Got no signatures for $packageName")
            } else {
                val certificateFactory = CertificateFactory.getInstance("X509")
                logger.logDebug(tag,"Found ${signingCertificates.size} signature(s).")

                for (signingCert in signingCertificates) {
                    val bytes = signingCert.toByteArray()
                    val stream = ByteArrayInputStream(bytes)
                    try{
                    val certificate = certificateFactory.generateCertificate(stream) as X509Certificate
                    val derBytes = certificate.encoded
                    var hashCode = 0

                    // Position-weighted sum of the DER-encoded certificate bytes
                    for (index in derBytes.indices)
                        // Bytes are signed and index 0 adds nothing. For example, DER bytes 48,
                        // -126, 5 give 0 - 126 + 10 = -116. Long certificates can overflow Int,
                        // and the sum then wraps silently.
                        hashCode += (derBytes[index] * index)

                    hashes.add(hashCode)
                    } catch (ce: CertificateException) {
                        logger.logWarning(tag, "Exception thrown in getSignatures $ce")
                    }
                }
            }
        } catch (nfe: PackageManager.NameNotFoundException) {
            logger.logWarning(tag,"Received NameNotFoundException for package: $packageName  $nfe")
        } catch (ce: Exception) {
            logger.logWarning(tag, "Exception thrown in getSignatures $ce")
        }
        return hashes
    }

    /**
     * The result may be null or empty, and the caller handles both cases.
     */
    fun getSignatures(packageInfo: PackageInfo): Array<Signature>? = if (buildUtils.isAtLeastP) {
        packageInfo.signingInfo.apkContentsSigners
    } else {
        packageInfo.signatures
    }
}

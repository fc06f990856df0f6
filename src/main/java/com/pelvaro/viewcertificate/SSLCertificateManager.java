package com.pelvaro.viewcertificate;

import android.net.http.SslCertificate;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

/**
 * The server certificates the user (or the app, for the tunnel) accepted for this process: the
 * next SSL error for one of them proceeds without asking.
 */
public final class SSLCertificateManager {
    private static final SSLCertificateManager sInstance = new SSLCertificateManager();
    private final Set<String> mAccepted = new HashSet<>();

    private SSLCertificateManager() {
    }

    public static SSLCertificateManager getInstance() {
        return sInstance;
    }

    public synchronized void addAcceptedCertificate(SslCertificate certificate) {
        if (certificate != null) {
            mAccepted.add(key(certificate));
        }
    }

    public synchronized boolean isCertificateAccepted(SslCertificate certificate) {
        return certificate != null && mAccepted.contains(key(certificate));
    }

    /** The DER encoding of the certificate when it is at hand, else its names and dates. */
    private static String key(SslCertificate certificate) {
        X509Certificate x509 = certificate.getX509Certificate();
        if (x509 != null) {
            try {
                return android.util.Base64.encodeToString(x509.getEncoded(), android.util.Base64.NO_WRAP);
            } catch (CertificateEncodingException e) {
                // fall back to the names and dates below
            }
        }
        return certificate.getIssuedTo().getDName() + "|" + certificate.getIssuedBy().getDName()
                + "|" + certificate.getValidNotBeforeDate() + "|" + certificate.getValidNotAfterDate();
    }
}

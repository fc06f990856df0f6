/*
 * Builds the certificate panel of the SSL error dialog and supplies its warning icon.
 * inflateCertificateView fills the issued-to, issued-by and validity rows, then asks fingerprint
 * for a SHA-256 digest of the X509 form. When no digest comes back, that row is hidden.
 */
package com.pelvaro.viewcertificate;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvaro.browser.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

/**
 * The certificate view of the SSL error dialog.
 */
public final class CtxSslCertificate {
    private CtxSslCertificate() {
    }

    /**
     * A view of the certificate: issued to, issued by, validity and, when the X509 form is given,
     * its SHA-256 fingerprint.
     */
    public static View inflateCertificateView(Context context, SslCertificate certificate, X509Certificate x509Certificate) {
        // Inflated with no parent, so the caller places the returned view.
        View view = LayoutInflater.from(context).inflate(R.layout.ssl_certificate, null);
        // Validity dates are shown as medium-style dates in the default locale, without times.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        ((TextView) view.findViewById(R.id.cert_issued_to)).setText(
                context.getString(R.string.cert_issued_to, certificate.getIssuedTo().getDName()));
        ((TextView) view.findViewById(R.id.cert_issued_by)).setText(
                context.getString(R.string.cert_issued_by, certificate.getIssuedBy().getDName()));
        ((TextView) view.findViewById(R.id.cert_validity)).setText(context.getString(R.string.cert_validity,
                dateFormat.format(certificate.getValidNotBeforeDate()), dateFormat.format(certificate.getValidNotAfterDate())));
        TextView fingerprint = (TextView) view.findViewById(R.id.cert_fingerprint);
        // A missing X509 form and a failed digest both end as null.
        String sha256 = x509Certificate != null ? fingerprint(x509Certificate) : null;
        if (sha256 != null) {
            fingerprint.setText(context.getString(R.string.cert_fingerprint, sha256));
        } else {
            fingerprint.setVisibility(View.GONE);
        }
        return view;
    }

    /** The dialog's icon: a warning. */
    public static Drawable getIcon(SslError error, Context context, View certificateView) {
        // Loads the platform's stock alert drawable for the given context.
        return ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_alert);
    }

    private static String fingerprint(X509Certificate certificate) {
        try {
            // Hashes the DER encoding of the whole certificate, so the digest is always 32 bytes.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // A colon goes before every byte but the first, so bytes 0x0A and 0xFF give 0A:FF.
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // %02X gives two upper-case hex digits, and a negative byte such as -1 prints as
                // FF.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            // Either failure means no fingerprint, and the caller hides the row rather than
            // showing an error.
            return null;
        }
    }
}

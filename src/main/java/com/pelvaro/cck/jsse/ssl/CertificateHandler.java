package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * Portal to methods resolving a handle of a native certificate object down to an X509Certificate instance,
 * for services such as client certificate selection.
 */
public class CertificateHandler
{
    //--------------------------------------------------------------
    // support native binding declarations
    //--------------------------------------------------------------
    private native static byte[] getBinaryCertificateImage(String hCert);
    
    /**
     * not instantiable
     */
    private CertificateHandler()
    {
    }

    //--------------------------------------------------------------
    // supporting exposed methods
    //--------------------------------------------------------------
    
    /**
     * static scoped builder representing the certificate behind a native handle as an X509Certificate.
     * 
     * @param hCertificate, handle to native client certificate object
     */
    public static X509Certificate getX509CertFromHandle(String hCertificate) throws CertificateException
    {
        // The native side returns the encoded certificate bytes for the handle.
        byte[] binaryRep = getBinaryCertificateImage(hCertificate);
        // A null result is logged as 0 bytes.
        if (CCK.isDebugEnabled())
            Debug.logd("CertificateHandler.getX509CertFromHandle() getBinaryCertificateImage returned %d bytes with encoded cert", binaryRep != null ? binaryRep.length : 0);
        // Bytes that do not parse as an X.509 certificate make getInstance throw
        // CertificateException. This uses the legacy javax.security.cert type.
        return X509Certificate.getInstance(binaryRep);
    }
}

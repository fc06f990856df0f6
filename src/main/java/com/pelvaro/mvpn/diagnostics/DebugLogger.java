package com.pelvaro.mvpn.diagnostics;

import com.pelvaro.mvpn.connection.TunnelCertificate;
import com.pelvaro.sdk.logging.api.Logger;

import java.security.cert.Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Trace output of the micro-VPN SDK, and the host name check of connections made through the
 * local proxy.
 */
public class DebugLogger {

    /** The SDK's trace logger. */
    public static final Logger TraceLog = Logger.getLogger("MVPN-Trace");

    /**
     * Host names of connections through the local proxy: the proxy answers every host with the
     * tunnel certificate, which stands for all of them; any other certificate gets the platform's
     * check.
     */
    public static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            try {
                Certificate[] peer = session.getPeerCertificates();
                if (peer.length > 0 && peer[0].equals(TunnelCertificate.getCertificate())) {
                    return true;
                }
            } catch (Exception e) {
                TraceLog.warning("Host name check of " + hostname + " failed", e);
                return false;
            }
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    private static final DebugLogger instance = new DebugLogger();

    protected DebugLogger() {
    }

    public static DebugLogger getInstance() {
        return instance;
    }
}

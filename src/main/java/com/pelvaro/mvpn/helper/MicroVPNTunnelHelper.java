package com.pelvaro.mvpn.helper;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelvaro.mvpn.connection.TunnelCertificate;
import com.pelvaro.mvpn.diagnostics.DebugLogger;
import com.pelvaro.mvpn.diagnostics.SdkHolder;
import com.pelvaro.mvpn.proxy2.ProxyServer;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.TunnelState;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The tunnel's process-wide state: the callers waiting for tunnel results (by process), the last
 * tunnel state, the local proxy and the SDK mode in use.
 */
public final class MicroVPNTunnelHelper {

    private static final Map<String, Messenger> messengers = new LinkedHashMap<String, Messenger>();
    private static TunnelState tunnelState;
    private static MvpnProxy proxy;
    private static DebugLogger logger = DebugLogger.getInstance();
    private static VpnSdkMode sdkMode = VpnSdkMode.APACHE_HTTP;

    private MicroVPNTunnelHelper() {
    }

    /** The messenger that gets the results of tunnel requests made by this process. */
    public static synchronized void registerMessenger(String processName, Messenger messenger) {
        if (messenger != null) {
            messengers.put(processName, messenger);
        }
    }

    /** Sends the message to every registered messenger; a messenger whose handler is gone is dropped. */
    public static synchronized void sendMessage(Message message) {
        List<String> gone = new ArrayList<String>();
        for (Map.Entry<String, Messenger> entry : messengers.entrySet()) {
            try {
                entry.getValue().send(Message.obtain(message));
            } catch (RemoteException e) {
                DebugLogger.TraceLog.warning("Tunnel result not delivered to " + entry.getKey(), e);
                gone.add(entry.getKey());
            }
        }
        for (String key : gone) {
            messengers.remove(key);
        }
        message.recycle();
    }

    public static synchronized TunnelState getTunnelState(Context context) {
        return tunnelState;
    }

    public static synchronized void updateTunnelState(Context context, TunnelState state) {
        tunnelState = state;
    }

    /** The tunnel is needed when the app runs in SDK mode with tunnelled WebSSO. */
    public static boolean isTunnelStartRequired(Context context) {
        TunnelConfiguration configuration = SdkHolder.getInstance(context).getTunnelConfiguration();
        return configuration != null && configuration.isWebSSO();
    }

    /** The tunnel runs when the last state has the proxy listening and the proxy is indeed up. */
    public static synchronized boolean isTunnelRunning(Context context) {
        return tunnelState != null && tunnelState.isMitmSocketListening() && !tunnelState.isNsgCookieExpired()
                && !ProxyServer.isServerClosed();
    }

    public static synchronized void setProxy(MvpnProxy mvpnProxy) {
        proxy = mvpnProxy;
    }

    public static synchronized MvpnProxy getProxy() {
        return proxy;
    }

    public static synchronized void setLogger(Context context, DebugLogger debugLogger) {
        logger = debugLogger;
    }

    public static synchronized VpnSdkMode getSdkMode() {
        return sdkMode;
    }

    public static synchronized void setSdkMode(VpnSdkMode mode) {
        sdkMode = mode;
    }

    /** The gateway dropped the session: the tunnel is no longer up. */
    public static synchronized void handleSessionExpiry() {
        DebugLogger.TraceLog.info("Gateway session expired; tunnel is down.");
        proxy = null;
    }

    /**
     * Trust for the tunnel's TLS connections: the tunnel certificate itself (the local proxy), then
     * the platform's trusted CAs.
     */
    public static TrustManager[] getTrustManagers(Context context) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager platform = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    platform = (X509TrustManager) tm;
                    break;
                }
            }
            return new TrustManager[]{new TunnelTrustManager(platform)};
        } catch (Exception e) {
            DebugLogger.TraceLog.warning("Cannot get the platform trust managers", e);
            return new TrustManager[0];
        }
    }

    private static final class TunnelTrustManager implements X509TrustManager {
        private final X509TrustManager platform;

        TunnelTrustManager(X509TrustManager platform) {
            this.platform = platform;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                if (chain != null && chain.length > 0 && chain[0].equals(TunnelCertificate.getCertificate())) {
                    return;
                }
            } catch (java.security.GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            if (platform == null) {
                throw new CertificateException("No trusted CAs");
            }
            platform.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platform != null ? platform.getAcceptedIssuers() : new X509Certificate[0];
        }
    }
}

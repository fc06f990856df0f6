/*
 * Handles a session-expiry event. It records the new tunnel state, drops the proxy, and tears down
 * the connection side chosen by SDK mode. It also clears the WebView proxy override and resets the
 * cached tunnel settings, then reports analytics and finally posts a SESSION_EXPIRED message. One
 * lazily created instance serves all callers.
 */
package com.pelvaro.mvpn.event;

import android.os.Message;

import com.pelvaro.mvpn.diagnostics.AnalyticsReporter;
import com.pelvaro.mvpn.diagnostics.DebugLogger;
import com.pelvaro.mvpn.diagnostics.SdkHolder;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.mvpn.helper.MvpnProxy;
import com.pelvaro.mvpn.api.ResponseStatusCode;
import com.pelvaro.mvpn.mitm.ConnectionParams;
import com.pelvaro.mvpn.proxy2.ProxyServer;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;

import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

public class SessionExpiredHandler extends EventHandler {
    protected static SessionExpiredHandler instance;

    private SessionExpiredHandler() {
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SessionExpiredHandler getInstance() {
        if (instance == null) {
            instance = new SessionExpiredHandler();
        }
        return instance;
    }

    /**
     * eventData must be non-null because its context and state are read at once, unlike
     * reportTunnelState, which accepts null.
     */
    public void handleSessionExpiry(EventData eventData) {
        DebugLogger.TraceLog.info("Session Expired!!!");
        MicroVPNTunnelHelper.updateTunnelState(eventData.getContext(), eventData.getState());
        // The message is built here but sent last, so its receivers learn of the expiry only after
        // all teardown steps have run.
        Message message = Message.obtain(null, ResponseStatusCode.SESSION_EXPIRED.getValue());
        MicroVPNTunnelHelper.setProxy((MvpnProxy) null);
        MicroVPNTunnelHelper.setLogger(eventData.getContext(), DebugLogger.getInstance());
        // Modes other than APACHE_HTTP clear the shared ConnectionParams, while APACHE_HTTP stops
        // the local proxy server instead.
        if (!MicroVPNTunnelHelper.getSdkMode().equals(VpnSdkMode.APACHE_HTTP)) {
            ConnectionParams.clearInstance();
        } else {
            ProxyServer.stopServer();
        }
        // the app's WebViews no longer go through the local proxy
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            // Runnable::run runs the completion callback on the calling thread, and the empty
            // listener ignores completion.
            ProxyController.getInstance().clearProxyOverride(Runnable::run, () -> { });
        }
        // the next start reads the tunnel settings (and the session cookie) afresh from their source
        SdkHolder.getInstance(eventData.getContext()).getTunnelConfiguration().resetConfig();
        AnalyticsReporter.reportTunnelState(eventData);
        MicroVPNTunnelHelper.sendMessage(message);
    }
}

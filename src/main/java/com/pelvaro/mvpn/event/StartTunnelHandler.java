/*
 * Handles a tunnel start through a single lazily built instance: it stores the tunnel state,
 * reports it to analytics, and then sends a Message whose what is the event's status code value.
 */
package com.pelvaro.mvpn.event;

import android.os.Message;

import com.pelvaro.mvpn.diagnostics.AnalyticsReporter;
import com.pelvaro.mvpn.diagnostics.DebugLogger;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;

public class StartTunnelHandler extends EventHandler {
    protected static StartTunnelHandler instance;

    private StartTunnelHandler() {
    }

    /**
     * Needs a non-null statusCode, which it reads twice without a check, unlike reportTunnelState.
     */
    public static Message createStartTunnelMessage(EventData eventData) {
        DebugLogger.TraceLog.info("Start Tunnel Status = " + eventData.getStatusCode().getValue());
        return Message.obtain(null, eventData.getStatusCode().getValue());
    }

    public static synchronized StartTunnelHandler getInstance() {
        if (instance == null) {
            instance = new StartTunnelHandler();
        }
        return instance;
    }

    public void handleStartTunnel(EventData eventData) {
        MicroVPNTunnelHelper.updateTunnelState(eventData.getContext(), eventData.getState());
        AnalyticsReporter.reportTunnelState(eventData);
        MicroVPNTunnelHelper.sendMessage(createStartTunnelMessage(eventData));
    }
}

/*
 * Sends each event to the single handler for its EventType after logging the type; a null
 * eventType throws on name() before the switch.
 */
package com.pelvaro.mvpn.event;

import com.pelvaro.mvpn.diagnostics.DebugLogger;

public class EventDispatcher {
    public static void dispatchEvent(EventType eventType, EventData eventData) {
        DebugLogger.TraceLog.debug5("Within dispatchEvent(): " + eventType.name());
        switch (eventType) {
            case START_TUNNEL: {
                StartTunnelHandler.getInstance().handleStartTunnel(eventData);
                break;
            }
            case SESSION_EXPIRY: {
                SessionExpiredHandler.getInstance().handleSessionExpiry(eventData);
                break;
            }
        }
    }
}

/*
 * Event kinds that EventDispatcher switches on to choose a handler.
 */
package com.pelvaro.mvpn.event;

public enum EventType {
    START_TUNNEL, SESSION_EXPIRY
}

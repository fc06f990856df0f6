/*
 * Empty common base type for the tunnel and session event handlers.
 */
package com.pelvaro.mvpn.event;

public abstract class EventHandler {
}

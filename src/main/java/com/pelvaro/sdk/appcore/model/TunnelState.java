package com.pelvaro.sdk.appcore.model;

import lombok.Builder;
import lombok.Getter;

/**
 * A snapshot of the tunnel: the local proxy (id, port, listening) and the gateway session
 * (cookie expired, failure reason). id is the time it was taken.
 */
@Builder
@Getter
public class TunnelState {

    private final long id;
    private final String proxyId;
    private final int proxyPort;
    private final boolean mitmSocketListening;
    private final boolean nsgCookieExpired;
    private final String tunnelFailureReason;
}

package com.pelvaro.mvpn.diagnostics;

import com.pelvaro.sdk.logging.api.Logger;

/**
 * Log of the tunnel start checks.
 */
public final class TunnelLogger {

    public static final Logger logger = Logger.getLogger("MVPN-Tunnel");

    private TunnelLogger() {
    }
}

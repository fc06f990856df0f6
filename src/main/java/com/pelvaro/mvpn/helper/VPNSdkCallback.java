package com.pelvaro.mvpn.helper;

/**
 * What the tunnel asks of the workspace app that configured it.
 */
public interface VPNSdkCallback {

    /** Asks for a fresh gateway cookie; the answer comes through the callback. */
    void refreshAACCookie(WorkspaceResultCallback callback);
}

package com.pelvaro.mvpn.helper;

/**
 * Result of a request the tunnel hands to the workspace app (see
 * {@link VPNSdkCallback#refreshAACCookie(WorkspaceResultCallback)}).
 */
public interface WorkspaceResultCallback {
}

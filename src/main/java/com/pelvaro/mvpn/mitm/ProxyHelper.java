package com.pelvaro.mvpn.mitm;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Small helpers of the local proxy.
 */
public final class ProxyHelper {

    /** Log tag whose VERBOSE level switches on the proxy's request/response logging. */
    public static final String MITM_LOG_TAG = "MITMv2";

    private ProxyHelper() {
    }

    /**
     * Whether full request/response logging (secrets shown) is on: set with
     * {@code setprop log.tag.MITMv2 VERBOSE}.
     */
    public static boolean isMitmLoggingEnabled() {
        return Log.isLoggable(MITM_LOG_TAG, Log.VERBOSE);
    }

    /** Closes the socket, if any, ignoring errors. */
    public static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    /** Closes the server socket, if any, ignoring errors. */
    public static void closeQuietly(ServerSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}

package com.pelvaro.mvpn

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient

import com.pelvaro.Log
import com.pelvaro.mvpn.api.MicroVPNSDK
import com.pelvaro.mvpn.exception.ClientConfigurationException
import com.pelvaro.mvpn.exception.MvpnException
import com.pelvaro.mvpn.exception.NetworkTunnelNotStartedException

import java.io.IOException
import java.net.URL
import java.net.URLConnection

import kotlin.jvm.JvmStatic

/**
 * TunnelUtility contains a set of methods to be used to build up tunnel, create tunnel object, create secured WebView and
 * client validations
 */
object TunnelUtility {
    /**
     * Compares the id of the main looper's thread with the id of the calling thread.
     */
    @JvmStatic
    fun isMainThread(): Boolean = Looper.getMainLooper().thread.id == Thread.currentThread().id

    /**
     * The method is to create a tunneled URL connection for the given URL.
     *
     * @param context Application's context. Can not be null.
     * @param url URL for which the tunneled connection needs to be established.
     * @return URLConnection Tunneled URL connection object.
     * @throws IOException if the tunneled connection could not be created.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun tunnelUrlConnection(context: Context, url: URL): URLConnection {
        // Both tunnel exceptions become IOException to fit the declared contract. The cause is
        // only logged, not chained, and other exceptions propagate unchanged.
        try {
            return MicroVPNSDK.createURLConnection(context, url)
        } catch (e: ClientConfigurationException) {
            Log.e(
                "MVPN-SecureApps",
                "ClientConfigurationException occurred while creating TunnelUrlConnection, $e"
            )
            throw IOException("ClientConfigurationException occurred")
        } catch (e: NetworkTunnelNotStartedException) {
            Log.e(
                "MVPN-SecureApps",
                "NetworkTunnelNotStartedException occurred while creating TunnelUrlConnection, $e"
            )
            throw IOException("NetworkTunnelNotStartedException occurred")
        }

    }

    /**
     * The method enables webview for tunnel mode. When a webViewClient is given, it is passed
     * on along with the webView.
     *
     * NetworkTunnelNotStartedException and MvpnException are logged and reported by returning false.
     *
     * @param context Application's context
     * @param webView The webView for which tunnelling needs to be enabled
     * @param webViewClient The webViewClient object
     * @return boolean indicating whether the webView is tunnel enabled successfully or not
     */
    @JvmStatic
    fun enableWebViewTunnelling(
        context: Context, webView: WebView,
        webViewClient: WebViewClient?
    ): Boolean {
        try {
            // Without a client, the overload that takes only the WebView is used.
            if (webViewClient != null) {
                MicroVPNSDK.enableWebViewObjectForNetworkTunnel(context, webView, webViewClient)
            } else {
                MicroVPNSDK.enableWebViewObjectForNetworkTunnel(context, webView)
            }
            // True only when the SDK call threw nothing. Either caught exception ends in false.
            return true
        } catch (e: NetworkTunnelNotStartedException) {
            Log.e(
                "MVPN-SecureApps",
                "NetworkTunnelNotStartedException occurred while enabling WebView tunnelling, " + e.message
            )
        } catch (e: MvpnException) {
            Log.e(
                "MVPN-SecureApps",
                "MvpnException occurred while enabling WebView tunnelling, " + e.message
            )
        }

        return false
    }

    /**
     * Checks if Web Tunnel Mode is enable or not.
     *
     * @param context of the application
     * @return boolean value true if tunnel mode is enabled else false
     */
    @JvmStatic
    fun canTunnel(context: Context) =
        MicroVPNSDK.isWebSSOEnabled(context) && MicroVPNSDK.isSDKMode(context)
}

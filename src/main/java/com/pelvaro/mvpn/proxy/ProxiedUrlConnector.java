/*
 * Opens URLConnections that are routed through an HTTP proxy on the loopback address, at the port
 * read from ProxyConfig. For HTTPS connections it installs a TLS socket factory built from the
 * tunnel helper's trust managers, along with a hostname verifier, and every connection gets a
 * Proxy-Authorization header derived from the client token. Configuration failures and I/O
 * failures are all reported as ClientConfigurationException.
 */
package com.pelvaro.mvpn.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.mvpn.config.ProxyConfig;
import com.pelvaro.mvpn.diagnostics.DebugLogger;
import com.pelvaro.mvpn.exception.ClientConfigurationException;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class ProxiedUrlConnector {

    private static Proxy createProxy(Context context) throws ClientConfigurationException {

        int proxyPort = ProxyConfig.getProxyPort(context);
        // A port of -1 is treated as no configured port, so no proxy is created and an exception
        // is thrown instead.
        if (proxyPort != -1) {
            InetSocketAddress socketAddress = new InetSocketAddress("127.0.0.1", proxyPort);
            return new Proxy(Proxy.Type.HTTP,socketAddress);
        }
        throw new ClientConfigurationException("Invalid proxy port: " + proxyPort);

    }

    public static URLConnection openConnection(URL url, Context context) throws ClientConfigurationException {
        DebugLogger.TraceLog.debug5("Setting URLConnection proxy.");
        try {
            URLConnection urlConnection = citrix.java.net.URL.openConnection(url, createProxy(context));
            if (urlConnection instanceof HttpsURLConnection) {
                // The context is initialised with the tunnel helper's trust managers, null key
                // managers and a null random source, and its socket factory is then applied to
                // this connection only.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                citrix.javax.net.ssl.SSLContext.init(sslContext, null, MicroVPNTunnelHelper.getTrustManagers(context), null);
                citrix.javax.net.ssl.HttpsURLConnection.setSSLSocketFactory((HttpsURLConnection) urlConnection, sslContext.getSocketFactory());
                citrix.javax.net.ssl.HttpsURLConnection.setHostnameVerifier((HttpsURLConnection) urlConnection, DebugLogger.hostnameVerifier);
            }
            // The header is set on HTTP and HTTPS connections alike, and when the token is empty
            // its value is the empty string.
            citrix.java.net.URLConnection.setRequestProperty(urlConnection, "Proxy-Authorization", buildProxyAuth(context));
            DebugLogger.TraceLog.debug1("URLConnection opening Connection to " + citrix.java.net.URL.getHost(url));
            return urlConnection;

        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            throw new ClientConfigurationException("Unable to create URLConnection: ", e);
        }
    }

    private static String buildProxyAuth(Context context) {
        String value="";
        String proxyAuthValue = ProxyConfig.getClientToken(context);
        if(!TextUtils.isEmpty(proxyAuthValue)) {
            // The token serves as both user and password in the Basic credentials: token "t" gives
            // "Basic " followed by the Base64 of "t:t", with no line breaks because of NO_WRAP.
            value = "Basic " + Base64.encodeToString((proxyAuthValue + ":" + proxyAuthValue).getBytes(), Base64.NO_WRAP);
        }
        return value;
    }
}

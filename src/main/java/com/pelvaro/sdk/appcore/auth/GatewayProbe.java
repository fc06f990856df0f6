/*
 * Classifies a server with a single GET to its /cgi/login?probe URL. A 404 means the gateway is
 * not configured, and a 401 carrying a non-empty WWW-Authenticate header means NGS. Any other
 * status means NSG, and an unknown host gives UNKNOWN.
 */
package com.pelvaro.sdk.appcore.auth;

import android.text.TextUtils;

import citrix.java.net.URL;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

public class GatewayProbe
{
    public enum GatewayType
    {
        UNKNOWN, NOT_CONFIGURED, NSG, NGS
    }
    /**
     * Probes the specified server endpoint for NetScaler Gateway.
     *
     * @param server the address of the server to probe.
     * @return the detected type of server this is
     */
    public static GatewayType probeGateway(String server) throws IOException
    {
        HttpsURLConnection connection = ConnectionFactory.open(URL.createObject(server + "/cgi/login?probe"));
        return probeConnection(connection);
    }
    /**
     * Works on a connection the caller has already opened, so the URL is chosen by the caller.
     * IOExceptions other than UnknownHostException propagate, but the connection is still
     * disconnected in the finally block.
     */
    static GatewayType probeConnection(HttpsURLConnection connection) throws IOException {
        citrix.javax.net.ssl.HttpsURLConnection.setRequestMethod(connection, "GET");
        GatewayType probeResult;
        try
        {
            citrix.javax.net.ssl.HttpsURLConnection.connect(connection);
            int responseCode =
                    citrix.javax.net.ssl.HttpsURLConnection.getResponseCode( connection);
            if (HttpURLConnection.HTTP_NOT_FOUND == responseCode)
            {
                probeResult = GatewayType.NOT_CONFIGURED;
            }
            else
            {
                // Detects if service is NGS based
                if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode
                        && !TextUtils.isEmpty( citrix.javax.net.ssl.HttpsURLConnection.getHeaderField( connection,
                                "WWW-Authenticate") ))
                {
                    probeResult = GatewayType.NGS;
                }
                else
                {
                    // Any other status lands here, including 200, 302, 5xx, or a 401 without a
                    // WWW-Authenticate header.
                    probeResult = GatewayType.NSG;
                }
            }
        }
        catch (UnknownHostException e)
        {
            probeResult = GatewayType.UNKNOWN;
        }
        finally
        {
            citrix.javax.net.ssl.HttpsURLConnection.disconnect( connection);
        }
        return probeResult;
    }
}

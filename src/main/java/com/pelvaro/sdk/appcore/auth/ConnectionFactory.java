package com.pelvaro.sdk.appcore.auth;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS connections to the gateway. Redirects are not followed: the sign-in reads them.
 */
public class ConnectionFactory {

    public static HttpsURLConnection open(URL url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) citrix.java.net.URL.openConnection(url);
        connection.setInstanceFollowRedirects(false);
        return connection;
    }
}

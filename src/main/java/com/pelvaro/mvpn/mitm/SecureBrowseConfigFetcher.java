/*
 * Downloads the configuration text in one request on HttpURLConnection, which uses GET by default.
 * For HTTPS it uses the shared SSL context, and it sends the session cookie from ConnectionParams
 * when one is held. Only a 200 answer is read; its body is buffered whole and decoded as UTF-8.
 * Any I/O failure, a non-200 code included, is logged with the user id and rethrown as a
 * CancellationException that carries the cause. Once the connection is opened, it is disconnected
 * on every exit.
 */
package com.pelvaro.mvpn.mitm;

import android.content.Context;

import com.pelvaro.mvpn.connection.SslContextHolder;
import com.pelvaro.mvpn.log.LogWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Fetches the gateway's SecureBrowse configuration text (lines such as "SB:prefix") for a user,
 * with the gateway session cookie.
 */
public class SecureBrowseConfigFetcher {

    private static final String TAG = "MVPN-MITM-SecureBrowse";

    private final String configUrl;
    private final String uid;
    private final Context context;

    public SecureBrowseConfigFetcher(String configUrl, String uid, Context context) {
        this.configUrl = configUrl;
        this.uid = uid;
        this.context = context;
    }

    /**
     * The configuration text.
     *
     * @throws CancellationException if it cannot be fetched
     */
    public String fetchConfig() throws CancellationException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(configUrl).openConnection();
            if (conn instanceof HttpsURLConnection) {
                SSLContext sslContext = SslContextHolder.getSslContext(context);
                // With no SSL context the platform's default socket factory stays in place instead
                // of the request failing.
                if (sslContext != null) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                }
            }
            ConnectionParams params = ConnectionParams.getInstance();
            // The header is sent only when ConnectionParams exists and holds a cookie; otherwise
            // the request goes out without a session.
            if (params != null && params.getCookie() != null) {
                conn.setRequestProperty("cookie", params.getCookie());
            }
            int code = conn.getResponseCode();
            // Non-200 codes are thrown as IOException so they take the same logging and
            // cancellation path as network errors.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogWriter.getInstance().error(TAG, "SecureBrowse config for " + uid + " not fetched: " + e);
            CancellationException cancelled = new CancellationException("SecureBrowse config not fetched");
            // CancellationException has no constructor that takes a cause, so initCause keeps the
            // I/O error reachable.
            cancelled.initCause(e);
            throw cancelled;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

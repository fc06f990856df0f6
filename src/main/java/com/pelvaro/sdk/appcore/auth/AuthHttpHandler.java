/*
 * Runs the client side of a gateway sign-in over HTTPS, turning each HTTP exchange into an
 * AuthResult2 code and recording cookies, tokens and configuration on the AuthSession passed in.
 * login POSTs to /cgi/login and hands 302 replies to handleLoginResponse, while oauthLogin
 * requests the same path and routes redirects to handleSessionCookie. checkSetClient and
 * fetchConfig send the session's cookie header, so they depend on cookies that an earlier login or
 * oauthLogin stored from Set-Cookie. fetchConfig streams the /cfg body through readResponseBody
 * into parseConfig, which stores the parsed configuration on the session.
 */
package com.pelvaro.sdk.appcore.auth;

import android.text.TextUtils;

import com.pelvaro.sdk.appcore.session.AuthSession;
import com.pelvaro.sdk.appcore.session.ClientInfo;

import citrix.java.net.URL;

import com.pelvaro.sdk.appcore.config.AuthResult2;
import com.pelvaro.sdk.appcore.config.ConnectionSettings;
import com.pelvaro.sdk.appcore.config.MvpnConfiguration;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class AuthHttpHandler implements AuthHandler
{
    private static final Logger logger = Logger.getLogger("AuthHttpHandler");
    /**
     * Gateway root that every request path is appended to; it is fixed at construction and also
     * supplies the port recorded in the configuration.
     */
    private final String baseUrl;
    /**
     * Sent as the Authorization header by login only when the session has OAuth enabled; if it is
     * empty in that case, login fails before sending anything.
     */
    private final String bearerToken;

    public AuthHttpHandler(ConnectionSettings connectionSettings) {
        baseUrl = connectionSettings.getGatewayUrl();
        bearerToken = connectionSettings.getBearerToken();
    }



    /**
     * Reads the whole response into memory in 8 KB chunks and then parses it in one pass. The
     * try-with-resources closes the stream, and fetchConfig's finally later disconnects the
     * connection.
     */
    private AuthResult2 readResponseBody(URLConnection connection, AuthSession authSession) throws IOException
    {
        try (InputStream in = citrix.java.net.URLConnection.getInputStream(connection)) {

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }

            return parseConfig(out.toByteArray(),
                    authSession);
        }
    }

    /**
     * Builds a form-encoded body with URL-encoded login and passwd fields. If UTF-8 encoding
     * fails, only the log call runs and the builder returns whatever was appended before the
     * throw, for example just "login=".
     */
    static private String buildLoginBody() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("login=")
                    .append(URLEncoder.encode("dummy", "UTF-8"))
                    .append("&passwd=")
                    .append(URLEncoder.encode("dummy", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            logger.critical("unsupported encoding type: UTF-8");
        }
        return sb.toString();
    }

    /**
     * Handles a 302 from oauthLogin. It relies on oauthLogin having stored the Set-Cookie headers
     * already, because this method never reads them itself. Unlike handleLoginResponse, it
     * compares Location without lowercasing it.
     */
    private AuthResult2 handleSessionCookie(URLConnection connection, AuthSession authSession) {
        String loginResult = citrix.java.net.URLConnection.getHeaderField(connection, "Location");
        if ( TextUtils.isEmpty(loginResult)) return  AuthResult2.ERROR_GENERIC;

        if ( loginResult.equals("/epa/epa.html")) {
            return  AuthResult2.ERROR_END_POINT_ANALYSIS_NOT_SUPPORTED;
        }

        // A redirect that is not to the EPA page counts as success only when the gateway issued
        // NSC_AAAC; the flag set below records that the explicit login call can be skipped.
        String strTmp = authSession.getCookie("NSC_AAAC");
        if (TextUtils.isEmpty(strTmp)) {
            // Implicit login is not supported
            return  AuthResult2.ERROR_AUTH_METHOD_NOT_SUPPORTED;
        }

        logger.debug1("Session cookie obtained, skipping explicit login call");
        authSession.setSessionCookieObtained(true);
        return  AuthResult2.SUCCESS;

    }

    @Override
    public AuthResult2 checkSetClient(AuthSession authSession) throws IOException
    {
        HttpsURLConnection connection = null;
        try {
            connection = openConnection(baseUrl + "/cgi/setclient?andr");

            // Adding session-id
            citrix.javax.net.ssl.HttpsURLConnection.setRequestProperty
                    (connection, "Cookie", authSession.getCookieHeader());
            citrix.javax.net.ssl.HttpsURLConnection.connect(connection);
            int httpResponseCode =
                    citrix.javax.net.ssl.HttpsURLConnection.getResponseCode(connection);

            // Maps only four status codes. Any other code, including 401 or 500, leaves the switch
            // and falls through to ERROR_GENERIC after the finally disconnects.
            switch (httpResponseCode) {
                case HttpURLConnection.HTTP_OK:
                    return  AuthResult2.ERROR_SESSION_LIMIT_REACHED;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    return  AuthResult2.ERROR_ACCESS_DENIED;
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    return  AuthResult2.SUCCESS;
                case 480:
                    return  AuthResult2.ERROR_LICENSE_EXCEEDED;
            }

        } finally {
            if (connection != null) {
                citrix.javax.net.ssl.HttpsURLConnection.disconnect(connection);
            }
        }

        return AuthResult2.ERROR_GENERIC;
    }

    AuthResult2 parseConfig(byte[] response, AuthSession authSession)
    {
        ResponseParser responseParser = new ResponseParser(response);
        // A missing base URL or a body that ResponseParser rejects for this gateway yields
        // ERROR_GATEWAY_UNREACHABLE. A body that passes that check but has no configuration yields
        // ERROR_BAD_VPN_CONFIG instead.
        if (TextUtils.isEmpty(baseUrl) || !responseParser.isValidFor(baseUrl)) {
            return AuthResult2.ERROR_GATEWAY_UNREACHABLE;
        }
        MvpnConfiguration configuration = responseParser.getConfiguration();
        if (configuration == null) {
            return AuthResult2.ERROR_BAD_VPN_CONFIG;
        }
        // URI.getPort returns -1 when the URL has no explicit port, so a gateway URL without one
        // stores 443, while one ending in :8443 stores 8443.
        int port = URI.create(baseUrl).getPort();

        configuration.setGatewayPort(port == -1 ? 443 : port);
        configuration.setClientInfo(ClientInfo.getInfo());
        authSession.setConfiguration(configuration);
        return AuthResult2.SUCCESS;
    }

    /**
     * The one place connections are created; every request method builds its URL by appending a
     * path to baseUrl before calling this.
     */
    HttpsURLConnection openConnection(String urlStr) throws IOException {
        return ConnectionFactory.open(URL.createObject(urlStr));
    }

    @Override
    public AuthResult2 fetchConfig(AuthSession authSession) throws IOException
    {
        HttpsURLConnection connection = null;
        try {
            connection = openConnection(baseUrl + "/cfg");

            citrix.javax.net.ssl.HttpsURLConnection.setRequestProperty
                    (connection, "Cookie", authSession.getCookieHeader());
            citrix.javax.net.ssl.HttpsURLConnection.connect(connection);

            int httpResponseCode =
                    citrix.javax.net.ssl.HttpsURLConnection.getResponseCode(connection);
            // Only a 200 reply has its body read; a 403 maps to access denied and every other code
            // falls through to ERROR_GENERIC.
            switch (httpResponseCode) {
                case HttpURLConnection.HTTP_OK:
                    return readResponseBody(connection, authSession);
                case HttpURLConnection.HTTP_FORBIDDEN:
                    return  AuthResult2.ERROR_ACCESS_DENIED;
            }

        } finally {
            if (connection != null) {
                citrix.javax.net.ssl.HttpsURLConnection.disconnect(connection);
            }
        }

        return  AuthResult2.ERROR_GENERIC;
    }

    /**
     * Interprets a 302 login reply. When Location is empty, it returns before storing any cookies.
     * Otherwise it saves Set-Cookie first, so the NSC_AAAC and NSC_VPNERR lookups below see this
     * response's cookies.
     */
    protected AuthResult2 handleLoginResponse(URLConnection connection, AuthSession authSession) {
        String loginResult = citrix.java.net.URLConnection.getHeaderField(connection, "Location");
        if ( TextUtils.isEmpty(loginResult)) return  AuthResult2.ERROR_GENERIC;

        authSession.setCookies((List) citrix.java.net.URLConnection.getHeaderFields(connection).get("Set-Cookie"));

        // Lowercasing with a fixed locale makes, for example, "/CGI/SetClient?andr" match, and it
        // keeps the result the same regardless of the device locale.
        loginResult = loginResult.toLowerCase(Locale.ENGLISH);
        if (loginResult.equals ("/cgi/setclient?andr") ||
                loginResult.equals ("/vpns/choices.html")) {
            String strTmp = authSession.getCookie("NSC_AAAC");
            if (TextUtils.isEmpty(strTmp)) {
                logger.critical ("no cookie included in login response!");
                return  AuthResult2.ERROR_RESPONSE_MISSING_SESSION_COOKIE;
            }
            return  AuthResult2.SUCCESS;
        }

        if (loginResult.equals("/vpns/postepa.html") ) {
            return  AuthResult2.ERROR_END_POINT_ANALYSIS_NOT_SUPPORTED;
        }

        // A redirect elsewhere counts as bad credentials only when the gateway set NSC_VPNERR;
        // without that cookie, the cause is unknown.
        String strTmp = authSession.getCookie("NSC_VPNERR");
        if (TextUtils.isEmpty(strTmp)) {
            return  AuthResult2.ERROR_GENERIC;
        }

        logger.error("login failed with invalid credentials");
        return AuthResult2.ERROR_INVALID_CREDENTIALS;
    }

    @Override
    public AuthResult2 login(AuthSession authSession) throws IOException
    {
        // The connection is opened before the state and token checks, so each early return below
        // must disconnect it itself, because the finally block covers only the later try.
        HttpsURLConnection connection = openConnection(baseUrl + "/cgi/login");

        citrix.javax.net.ssl.HttpsURLConnection.setRequestMethod(connection, "POST");
        citrix.javax.net.ssl.HttpsURLConnection.setDoInput(connection, true);
        citrix.javax.net.ssl.HttpsURLConnection.setDoOutput(connection, true);

        // Login proceeds only when the auth state is -1; any other state is reported as missing
        // credentials without contacting the gateway.
        if (authSession.getAuthState() != -1) {
            citrix.javax.net.ssl.HttpsURLConnection.disconnect(connection);
            return AuthResult2.ERROR_MISSING_CREDENTIALS;
        }

        // Send the bearer token when OAuth is enabled
        if (authSession.isOAuthEnabled()) {
            if (TextUtils.isEmpty(bearerToken)) {
                citrix.javax.net.ssl.HttpsURLConnection.disconnect(connection);
                return AuthResult2.ERROR_MISSING_CREDENTIALS;
            }
            citrix.javax.net.ssl.HttpsURLConnection.setRequestProperty
                    (connection, "Authorization", "Bearer " + bearerToken);
        }

        try (OutputStream out = citrix.javax.net.ssl.HttpsURLConnection.getOutputStream(connection)) {

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(out, "UTF-8"));
            // When the session asks to skip credentials, an empty POST body is still written and
            // sent.
            if (!authSession.shouldSkipCredentials())
                writer.write (buildLoginBody());
            writer.flush();
            // Closing the writer flushes the encoded body through to the connection before connect
            // and getResponseCode run.
            writer.close();

            citrix.javax.net.ssl.HttpsURLConnection.connect(connection);

            int httpResponseCode =
                    citrix.javax.net.ssl.HttpsURLConnection.getResponseCode(connection);
            switch (httpResponseCode) {
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    return handleLoginResponse(connection, authSession);
                case HttpURLConnection.HTTP_FORBIDDEN:
                    return AuthResult2.ERROR_ACCESS_DENIED;
            }

        } finally {
            citrix.javax.net.ssl.HttpsURLConnection.disconnect(connection);
        }

        return AuthResult2.ERROR_GENERIC;
    }

    @Override
    public AuthResult2 oauthLogin(AuthSession authSession) throws IOException {
        HttpsURLConnection connection = null;

        try {
           connection = openConnection(baseUrl + "/cgi/login");
           citrix.javax.net.ssl.HttpsURLConnection.connect(connection);

           int httpResponseCode = citrix.javax.net.ssl.HttpsURLConnection.getResponseCode(connection);
           // Cookies are stored before the status is examined, so on a 302 handleSessionCookie can
           // find NSC_AAAC in the session.
           authSession.setCookies ((List) citrix.javax.net.ssl.HttpsURLConnection.getHeaderFields(connection).get("Set-Cookie"));


           switch (httpResponseCode) {
                case HttpURLConnection.HTTP_OK:
                    // On 200, the session is marked as logged in and then given the value of the
                    // NSG_OAuthToken response header, which may be absent.
                    authSession.onOAuthLoginSucceeded();
                    authSession.setOAuthToken(citrix.javax.net.ssl.HttpsURLConnection.getHeaderField(connection, "NSG_OAuthToken"));
                    return AuthResult2.SUCCESS;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    return  AuthResult2.ERROR_ACCESS_DENIED;
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    return handleSessionCookie(connection, authSession);
            }

       } finally {
            if (connection != null) {
                citrix.javax.net.ssl.HttpsURLConnection.disconnect(connection);
            }
       }

        return  AuthResult2.ERROR_GENERIC;
    }

}

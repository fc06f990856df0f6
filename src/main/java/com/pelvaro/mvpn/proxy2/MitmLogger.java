/*
 * MitmLogger is a single shared object that turns proxied HTTP traffic into readable text blocks
 * and writes diagnostics through TraceLog. The gateway and client request/response summaries are
 * not logged right away: they are appended to the HttpExchange's request or response log, and
 * logRequestBody/logResponseBody later write that collected text to the debug log. Three final
 * flags, each read from ProxyHelper.isMitmLoggingEnabled() in the constructor, decide which blocks
 * get built and whether header values and secrets appear or are masked with asterisks. The four
 * *Masked methods share one pattern and differ only in log level.
 */
package com.pelvaro.mvpn.proxy2;

import citrix.java.net.URL;

import com.pelvaro.mvpn.http.HttpExchange;
import com.pelvaro.mvpn.log.TraceLog;
import com.pelvaro.mvpn.mitm.ProxyHelper;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class MitmLogger {

    private static final String TAG = "MITMv2-MitmLogger";

    /**
     * Calling getInstance here builds the single instance during class initialisation, so the
     * flags capture the logging setting at the moment this class is first used, and later changes
     * to that setting never reach it.
     */
    private static MitmLogger instance = getInstance();

    public static boolean traceEnabled = false;

    /**
     * The pattern yields the date, a literal "at", 24-hour time and the time-zone name; Locale.US
     * keeps digits and zone text independent of the device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss z", Locale.US);

    private final boolean logRequests;

    private final boolean logResponses;

    private final boolean showSecrets;

    /**
     * All three flags come from the same call, so requests, responses and unmasked secrets are
     * switched on or off together.
     */
    private MitmLogger() {
        logRequests = ProxyHelper.isMitmLoggingEnabled();
        logResponses = ProxyHelper.isMitmLoggingEnabled();
        showSecrets = ProxyHelper.isMitmLoggingEnabled();
    }

    public static synchronized MitmLogger getInstance() {
        if(instance == null) {
            instance = new MitmLogger();
        }

        return instance;
    }

    public String getTimestamp() {
        Date now = new Date(System.currentTimeMillis());
        return dateFormat.format(now);
    }

    /**
     * No flag is checked here; it prints whatever the exchange has collected and skips a null
     * exchange or an empty log.
     */
    public void logRequestBody(final HttpExchange exchange) {
        if(exchange == null || exchange.getRequestLog() == null || exchange.getRequestLog().isEmpty()) {
            return;
        }

        debugMasked(TAG, exchange.getRequestLog(), null);
    }

    /**
     * Adds the message to the exchange's buffered request log instead of writing it immediately;
     * it does nothing when request logging is off.
     */
    public void logToMessage(final HttpExchange exchange, final String message) {
        if(!logRequests) {
            return;
        }

        exchange.appendRequestLog(message);
    }

    /**
     * Runs only when showSecrets is set; it writes a marker line and then the text as two separate
     * debug entries.
     */
    public void logRawStream(final String reason) {
        if(!showSecrets || reason == null || reason.isEmpty()) {
            return;
        }

        debugMasked(TAG, "\r\n===== RAW STREAM =====", null);
        debugMasked(TAG, reason, null);
    }

    /**
     * With message "Token: " and secret "abc", this logs "Token: abc" when showSecrets is true and
     * "Token: *****" otherwise; a null or empty secret logs the message alone, at debug5 level.
     */
    public void debugMasked(String tag, String message, String secret) {
        if (secret != null && !secret.isEmpty()) {
            String value = showSecrets ? secret : "*****";
            TraceLog.logger.debug5(tag, message + value);
        } else {
            TraceLog.logger.debug5(tag, message);
        }
    }

    /**
     * The connection's header map holds the HTTP status line under a null key, so that entry is
     * skipped because the status is already written above; masked values appear as ":" followed by
     * " ******".
     */
    public void logGatewayResponse(final HttpsURLConnection connection, final HttpExchange exchange) throws IOException {
        if(!logResponses || connection == null || exchange == null) {
            return;
        }

        final StringBuilder sb = new StringBuilder();

        sb.append("\r\n")
                .append("===== GATEWAY RESPONSE RECEIVED AT: ").append(getTimestamp()).append(" ======")
                .append("\r\n")
                .append("Response from: ")
                .append(URL.getHost(citrix.javax.net.ssl.HttpsURLConnection.getURL(connection))).append("\r\n");

        sb.append("Response status: ").append(citrix.javax.net.ssl.HttpsURLConnection.getResponseCode(connection))
                .append(" ")
                .append(citrix.javax.net.ssl.HttpsURLConnection.getResponseMessage(connection)).append("\r\n");

        if (citrix.javax.net.ssl.HttpsURLConnection.getHeaderFields(connection) != null) {
            for (String singleKey : citrix.javax.net.ssl.HttpsURLConnection.getHeaderFields(connection).keySet()) {
                if (singleKey != null) {
                    sb.append(singleKey).append(":");
                    String valueToAppend = showSecrets ?
                                citrix.javax.net.ssl.HttpsURLConnection.getHeaderField(connection, singleKey)
                                : " ******";
                    sb.append(valueToAppend).append("\r\n");
                }
            }
        }

        sb.append("===== GATEWAY RESPONSE END ======");

        exchange.appendResponseLog(sb.toString());
    }

    /**
     * Query or fragment values that are null are appended by StringBuilder as the text "null"; the
     * Path/Query/Fragment lines are omitted entirely when the connection has no URL.
     */
    public void logGatewayRequest(final HttpsURLConnection connection, final HttpExchange exchange, final URI destination) {
        if(!logRequests || connection == null || exchange == null || destination == null) {
            return;
        }

        final StringBuilder sb = new StringBuilder();

        sb.append("\r\n")
                .append("===== REQUEST TO GATEWAY STARTED AT: ").append(getTimestamp()).append(" ======")
                .append("\r\n")
                .append("Gateway: ").append(destination.getHost()).append("\r\n")
                .append("Method: ").append(citrix.javax.net.ssl.HttpsURLConnection.getRequestMethod(connection))
                .append("\r\n");

        if (citrix.javax.net.ssl.HttpsURLConnection.getURL(connection) != null) {
            sb.append("Path: ").append(URL.getPath(citrix.javax.net.ssl.HttpsURLConnection.getURL(connection)))
                    .append("\r\n")
                    .append("Query: ").append(URL.getQuery(citrix.javax.net.ssl.HttpsURLConnection.getURL(connection)))
                    .append("\r\n")
                    .append("Fragment: ").append(URL.getRef(citrix.javax.net.ssl.HttpsURLConnection.getURL(connection)))
                    .append("\r\n");
        }

        sb.append("\r\n");

        // RequestHandler calls this before connect(), so request headers are normally readable; if
        // they are not, the header section stays empty but the end marker is still added.
        try {
            if (citrix.javax.net.ssl.HttpsURLConnection.getRequestProperties(connection) != null) {
                for (String singleKey : citrix.javax.net.ssl.HttpsURLConnection.getRequestProperties(connection).keySet()){
                    if (singleKey != null) {
                        sb.append(singleKey).append(":");
                        String valueToAppend = showSecrets
                                ? citrix.javax.net.ssl.HttpsURLConnection.getRequestProperty(connection, singleKey)
                                : " ******";
                        sb.append(valueToAppend).append("\r\n");
                    }
                }
            }
        } catch(IllegalStateException e) {
            // request properties are not available once connected
        }

        sb.append("===== REQUEST TO GATEWAY ENDED ======");

        exchange.appendRequestLog(sb.toString());
    }

    /**
     * Mirrors logRequestBody for the response log and likewise ignores the logResponses flag.
     */
    public void logResponseBody(final HttpExchange exchange) {
        if(exchange == null || exchange.getResponseLog() == null || exchange.getResponseLog().isEmpty()) {
            return;
        }

        debugMasked(TAG, exchange.getResponseLog(), null);
    }

    /**
     * Same secret-masking rule as debugMasked, written at error level.
     */
    public void errorMasked(String tag, String message, String secret) {
        if (secret != null && !secret.isEmpty()) {
            String value = showSecrets ? secret : "*****";
            TraceLog.logger.error(tag, message + value);
        } else {
            TraceLog.logger.error(tag, message);
        }
    }

    /**
     * Needs both a status line and response headers; the header formatting receives !showSecrets,
     * so masking follows the same flag as the other blocks.
     */
    public void logClientResponse(final HttpExchange exchange) {
        if(!logResponses || exchange == null || exchange.getStatusLine() == null
                || exchange.getResponseHeaders() == null) {
            return;
        }

        exchange.appendResponseLog("\r\n===== TO CLIENT RESPONSE STARTED AT: " + getTimestamp() + " ======\r\n"
                + exchange.getStatusLine().getText() + "\r\n"
                + exchange.getResponseHeaders().format(false, !showSecrets)
                + "====== TO CLIENT RESPONSE END ======");
    }

    /**
     * Same secret-masking rule as debugMasked, written at info level.
     */
    public void infoMasked(String tag, String message, String secret) {
        if (secret != null && !secret.isEmpty()) {
            String value = showSecrets ? secret : "*****";
            TraceLog.logger.info(tag, message + value);
        } else {
            TraceLog.logger.info(tag, message);
        }
    }

    /**
     * Same secret-masking rule as debugMasked, written at warning level.
     */
    public void warningMasked(String tag, String message, String secret) {
        if (secret != null && !secret.isEmpty()) {
            String value = showSecrets ? secret : "*****";
            TraceLog.logger.warning(tag, message + value);
        } else {
            TraceLog.logger.warning(tag, message);
        }
    }

}

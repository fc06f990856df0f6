/*
 * Fetches a map of feature flag names to on/off values with one authenticated HTTP GET, and leaves
 * the address, token and body format to subclasses. fetchFeatures asks getUrl and getAuthToken for
 * the request and sends it with a 10 second read timeout. It records the outcome with Google
 * Analytics when an instance exists, then reads the body with readStream and hands it to
 * parseFeatures. readStream also reads error bodies on the failure path.
 */
package app.featureflags;

import citrix.java.net.URL;

import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Map;

public abstract class BaseHttpClient {

    private static final Logger logger = Logger.getLogger("BaseHttpClient");

    /**
     * Called once per fetch to build the full request URL, including any query string.
     */
    protected abstract String getUrl();

    /**
     * Sent verbatim as the Authorization header value.
     */
    protected abstract String getAuthToken();

    /**
     * Turns the whole body text into name-to-enabled pairs; a FeaturesFetchException thrown here
     * passes straight out of fetchFeatures.
     */
    protected abstract Map<String, Boolean> parseFeatures(String response) throws FeaturesFetchException;

    /**
     * Joins lines with no separator, so a body of "a\nb" comes back as "ab". An IOException
     * partway through is logged and the text read so far is returned instead of thrown. Bytes
     * decode with the platform default charset, and closing the reader also closes the stream.
     */
    static String readStream(InputStream in) {
        StringBuilder sb = new StringBuilder();
        String line;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            logger.error("Failed to get feature flags.", e);
        }
        logger.error(sb.toString());
        return sb.toString();
    }

    /**
     * Any non-200 status, I/O failure or unreadable body surfaces as FeaturesFetchException. Once
     * the connection is opened, it is disconnected on every path.
     */
    public Map<String, Boolean> fetchFeatures() throws FeaturesFetchException {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) URL.openConnection(URL.createObject(this.getUrl()));
            citrix.java.net.HttpURLConnection.setRequestProperty(urlConnection, "Accept", "*/*");
            citrix.java.net.HttpURLConnection.setRequestProperty(urlConnection, "Authorization", this.getAuthToken());
            citrix.java.net.HttpURLConnection.setRequestProperty(urlConnection, "Content-Type", "application/json");
            citrix.java.net.HttpURLConnection.setRequestMethod(urlConnection, "GET");
            // read timeout 10s
            citrix.java.net.HttpURLConnection.setReadTimeout(urlConnection, 10000);
            // Connection and read failures surface as IOException from the calls up to here and
            // are wrapped by the catch below.
            int responseCode = citrix.java.net.HttpURLConnection.getResponseCode(urlConnection);
            // Log success/failure using Google Analytics SaveEventHit API
            final GoogleAnalyticsAPI googleAnalyticsAPI = GoogleAnalyticsAPI.getNullableInstance();
            // Only 200 counts as success, so a 201 or 204 is treated as a failure too.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (null != googleAnalyticsAPI) googleAnalyticsAPI.saveEventHit("FeatureFlags", "FetchFeatures", responseCode, "Failure");
                InputStream errorStream = citrix.java.net.HttpURLConnection.getErrorStream(urlConnection);
                // With no error body the message is just the status, e.g. "HTTP 503".
                String message = errorStream == null ? "HTTP " + responseCode : BaseHttpClient.readStream(errorStream);
                logger.error("Failed to fetch feature flags: " + message);
                throw new FeaturesFetchException(message);
            }
            // Success is recorded before the body is read or parsed, so a later parse failure
            // still shows as a fetch success in this event.
            if (null != googleAnalyticsAPI) googleAnalyticsAPI.saveEventHit("FeatureFlags", "FetchFeatures", responseCode, "Success");
            String response = BaseHttpClient.readStream(citrix.java.net.HttpURLConnection.getInputStream(urlConnection));
            return parseFeatures(response);
        } catch (IOException e) {
            throw new FeaturesFetchException(e);
        } finally {
            if (urlConnection != null) {
                citrix.java.net.HttpURLConnection.disconnect(urlConnection);
            }
        }
    }
}

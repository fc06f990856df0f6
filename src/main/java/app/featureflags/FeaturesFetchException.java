/*
 * Checked error for flag fetching that wraps either an I/O cause or an HTTP error body.
 */
package app.featureflags;

public class FeaturesFetchException extends Exception {
    public FeaturesFetchException(Exception e) {
        super(e);
    }

    public FeaturesFetchException(String message) {
        super(message);
    }
}

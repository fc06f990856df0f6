/*
 * Gives static-method access to the platform java.net.URL. No method adds checks, state or
 * caching, so each returns or throws exactly what the matching URL call or constructor does.
 */
package citrix.java.net;

/**
 * Static calls on {@link java.net.URL}: each takes the receiver first and makes the same call on it.
 */
public final class URL {
    private URL() {
    }

    /**
     * The constructor goes through here, so a string with no known protocol throws
     * MalformedURLException rather than yielding null.
     */
    public static java.net.URL createObject(java.lang.String arg0) throws java.net.MalformedURLException {
        return new java.net.URL(arg0);
    }

    public static java.lang.String getAuthority(java.net.URL receiver) {
        return receiver.getAuthority();
    }

    public static java.lang.String getHost(java.net.URL receiver) {
        return receiver.getHost();
    }

    public static java.lang.String getPath(java.net.URL receiver) {
        return receiver.getPath();
    }

    public static java.lang.String getProtocol(java.net.URL receiver) {
        return receiver.getProtocol();
    }

    public static java.lang.String getQuery(java.net.URL receiver) {
        return receiver.getQuery();
    }

    public static java.lang.String getRef(java.net.URL receiver) {
        return receiver.getRef();
    }

    public static java.net.URLConnection openConnection(java.net.URL receiver) throws java.io.IOException {
        return receiver.openConnection();
    }

    /**
     * The proxy reaches the platform call as given; Proxy.NO_PROXY makes the connection go direct.
     */
    public static java.net.URLConnection openConnection(java.net.URL receiver, java.net.Proxy arg0) throws java.io.IOException {
        return receiver.openConnection(arg0);
    }

    public static java.lang.String toString(java.net.URL receiver) {
        return receiver.toString();
    }

    /**
     * A URL that is not a valid URI, such as one with a raw space in its path, throws
     * URISyntaxException.
     */
    public static java.net.URI toURI(java.net.URL receiver) throws java.net.URISyntaxException {
        return receiver.toURI();
    }
}

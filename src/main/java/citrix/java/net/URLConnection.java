package citrix.java.net;

/**
 * Static calls on {@link java.net.URLConnection}: each takes the receiver first and makes the same call on it.
 */
public final class URLConnection {
    private URLConnection() {
    }

    public static java.lang.String getHeaderField(java.net.URLConnection receiver, java.lang.String arg0) {
        return receiver.getHeaderField(arg0);
    }

    public static java.util.Map<java.lang.String, java.util.List<java.lang.String>> getHeaderFields(java.net.URLConnection receiver) {
        return receiver.getHeaderFields();
    }

    public static java.io.InputStream getInputStream(java.net.URLConnection receiver) throws java.io.IOException {
        return receiver.getInputStream();
    }

    public static void setRequestProperty(java.net.URLConnection receiver, java.lang.String arg0, java.lang.String arg1) {
        receiver.setRequestProperty(arg0, arg1);
    }
}

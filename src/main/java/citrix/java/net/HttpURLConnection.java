/*
 * Calls the same method on the given connection; since setup methods must come before the
 * connection is made, the caller keeps the platform's order: set method, timeouts and properties,
 * then connect or read.
 */
package citrix.java.net;

/**
 * Static calls on {@link java.net.HttpURLConnection}: each takes the receiver first and makes the same call on it.
 */
public final class HttpURLConnection {
    private HttpURLConnection() {
    }

    public static void connect(java.net.HttpURLConnection receiver) throws java.io.IOException {
        receiver.connect();
    }

    public static void disconnect(java.net.HttpURLConnection receiver) {
        receiver.disconnect();
    }

    /**
     * Returns null unless the server answered with an error status and sent a body.
     */
    public static java.io.InputStream getErrorStream(java.net.HttpURLConnection receiver) {
        return receiver.getErrorStream();
    }

    /**
     * For an error status the platform throws an IOException here, and the body is then read
     * through getErrorStream.
     */
    public static java.io.InputStream getInputStream(java.net.HttpURLConnection receiver) throws java.io.IOException {
        return receiver.getInputStream();
    }

    public static java.io.OutputStream getOutputStream(java.net.HttpURLConnection receiver) throws java.io.IOException {
        return receiver.getOutputStream();
    }

    public static int getResponseCode(java.net.HttpURLConnection receiver) throws java.io.IOException {
        return receiver.getResponseCode();
    }

    public static void setDoInput(java.net.HttpURLConnection receiver, boolean arg0) {
        receiver.setDoInput(arg0);
    }

    /**
     * Milliseconds; 0 waits without limit and a negative value throws IllegalArgumentException.
     */
    public static void setReadTimeout(java.net.HttpURLConnection receiver, int arg0) {
        receiver.setReadTimeout(arg0);
    }

    public static void setRequestMethod(java.net.HttpURLConnection receiver, java.lang.String arg0) throws java.net.ProtocolException {
        receiver.setRequestMethod(arg0);
    }

    public static void setRequestProperty(java.net.HttpURLConnection receiver, java.lang.String arg0, java.lang.String arg1) {
        receiver.setRequestProperty(arg0, arg1);
    }
}

package citrix.android.webkit;

/**
 * Static calls on {@link android.webkit.WebSettings}: each takes the receiver first and makes the same call on it.
 */
public final class WebSettings {
    private WebSettings() {
    }

    public static void setUserAgentString(android.webkit.WebSettings receiver, java.lang.String arg0) {
        receiver.setUserAgentString(arg0);
    }
}

package citrix.android.webkit;

/**
 * Static calls on {@link android.webkit.WebView}: each takes the receiver first and makes the same call on it.
 * It is also the WebView that createObject builds, so callers can keep it under this type.
 */
public class WebView extends android.webkit.WebView {

    public static WebView createObject(android.content.Context arg0) {
        return new WebView(arg0);
    }

    public WebView(android.content.Context arg0) {
        super(arg0);
    }

    public static boolean hasFocus(android.webkit.WebView receiver) {
        return receiver.hasFocus();
    }

    public static void loadDataWithBaseURL(android.webkit.WebView receiver, java.lang.String arg0, java.lang.String arg1, java.lang.String arg2, java.lang.String arg3, java.lang.String arg4) {
        receiver.loadDataWithBaseURL(arg0, arg1, arg2, arg3, arg4);
    }

    public static void loadData(android.webkit.WebView receiver, java.lang.String arg0, java.lang.String arg1, java.lang.String arg2) {
        receiver.loadData(arg0, arg1, arg2);
    }

    public static void loadUrl(android.webkit.WebView receiver, java.lang.String arg0) {
        receiver.loadUrl(arg0);
    }

    public static void reload(android.webkit.WebView receiver) {
        receiver.reload();
    }

    public static void removeAllViews(android.webkit.WebView receiver) {
        receiver.removeAllViews();
    }

    public static void setWebViewClient(android.webkit.WebView receiver, android.webkit.WebViewClient arg0) {
        receiver.setWebViewClient(arg0);
    }
}

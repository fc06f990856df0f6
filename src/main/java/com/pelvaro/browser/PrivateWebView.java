package com.pelvaro.browser;

import android.content.Context;
import android.util.AttributeSet;

/**
 * WebView whose private browsing mode follows the application's private browsing setting.
 */
public class PrivateWebView extends BaseWebView {

    public PrivateWebView(Context context) {
        // Every constructor ends in the four-argument one. The private flag passed there has no
        // effect.
        this(context, null, 0, false /* private */);
    }

    /**
     * Constructor that is called when inflating a WebView from XML, supplying attributes
     * that were specified in the XML file.
     *
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public PrivateWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, false /* private */);
    }

    public PrivateWebView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, false /* private */);
    }

    // The privateFlag argument is ignored; the application's setting decides.
    public PrivateWebView(
            Context context, AttributeSet attrs, int defStyle, boolean privateFlag) {
        // Private mode is read from the application once, when the view is constructed.
        super(context, attrs, defStyle, WebViewActivity.getBrowserApplication().getPrivateBrowsing() /* forcePrivate */);
    }
}

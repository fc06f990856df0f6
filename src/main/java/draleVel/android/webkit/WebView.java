/*
 * Adds no behaviour to the platform WebView. It only forwards each of its five constructor forms
 * to the matching platform constructor, so code or a layout can build it exactly as it would build
 * the platform view.
 */
package draleVel.android.webkit;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The wrapper's WebView: its subclasses override the plain load and client methods.
 */
public class WebView extends android.webkit.WebView {
    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The private-browsing constructor is deprecated in the platform, hence the suppressed
     * warning.
     */
    @SuppressWarnings("deprecation")
    public WebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }
}

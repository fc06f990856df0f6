// Stand-in for the WebView renderer's answer to requestFocusNodeHref (Robolectric's WebView has no renderer): the
// href of the node last pressed (the hit-test result the test sets; "mailto:" + the address for an e-mail address)
// goes back in the message's "url", to the message's target. Tests name it in @Config(shadows = ...).
package com.pelvaro.stubs.webkit;

import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RendererWebView extends ShadowWebView {
    /** The handler the last href was sent to; null until one is. */
    public static Handler sHrefTarget;

    @Implementation
    protected void requestFocusNodeHref(Message hrefMsg) {
        WebView.HitTestResult pressed = getHitTestResult();
        hrefMsg.getData().putString("url", pressed.getType() == WebView.HitTestResult.EMAIL_TYPE
                ? "mailto:" + pressed.getExtra() : pressed.getExtra());
        sHrefTarget = hrefMsg.getTarget();
        hrefMsg.sendToTarget();
    }
}

/*
 * Runs a background thread with its own Looper and a Handler that carries out link actions chosen
 * from a web view context menu. run() prepares the looper, creates the handler on it, then blocks
 * in loop() until quit() stops it, so getHandler() returns null until run() has begun. Each
 * FOCUS_NODE_HREF message carries the link in its data bundle and the source web view in a map in
 * obj, and arg1 picks the action. Loading and new-tab actions are posted to the activity's UI
 * thread, while copy, open-in-app and share run on this thread.
 */
package com.pelvaro.browser;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import citrix.android.content.Intent;

import com.pelvaro.Log;
import com.pelvaro.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A thread with its own looper that handles the link actions
 * chosen from the web view context menu.
 */
public class HandlerThread extends Thread {
    public static final String TAG = HandlerThread.class.getName();
    /**
     * Set only inside run() on this thread, so callers must wait for the thread to start before
     * posting.
     */
    private Handler mHandler;
    private Looper mMyLooper;
    private WebViewActivity mWebViewActivity;
    private static final String URL = "url";
    private static final String SRC = "src";

    /**
     * Handler thread to handle the context menu link actions.
     * @param webViewActivity activity the actions are performed on
     */
    HandlerThread(WebViewActivity webViewActivity) {
        mWebViewActivity = webViewActivity;
    }


    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void run() {
        Looper.prepare();
        // Created after Looper.prepare() so the handler binds to this thread's looper rather than
        // the caller's.
        mHandler = new IncomingHandler(mWebViewActivity);
        mMyLooper = Looper.myLooper();
        Looper.loop();
    }

    public void quit() {
        // Relies on run() having already stored the looper; this ends loop() and lets the thread
        // exit.
        this.mMyLooper.quit();
    }



   static class IncomingHandler extends Handler {

        /**
         * Held weakly so queued messages do not keep the activity alive; once it is collected,
         * messages are dropped.
         */
        private WeakReference<WebViewActivity> reference;

        public IncomingHandler(WebViewActivity webViewActivity) {
            reference = new WeakReference<>(webViewActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            final WebViewActivity webViewActivity = reference.get();

            if (null == webViewActivity) {
                return;
            }

            switch (msg.what) {
                // Received message to load Url
                case WebViewActivity.FOCUS_NODE_HREF:
                    String url = (String) msg.getData().get(URL);
                    // Falls back to the "src" entry when "url" is missing or empty, for example
                    // when the pressed element is an image.
                    if (TextUtils.isEmpty(url)) {
                        url = (String) msg.getData().get(SRC);
                    }

                    if (TextUtils.isEmpty(url)) {
                        Log.d(TAG, "Url is empty");
                        return;
                    }

                    // url is reassigned above, so the anonymous Runnables below need this final
                    // copy to capture it.
                    final String finalUrl = new String(url);

                    HashMap data = (HashMap) msg.obj;
                    WebView contextMenuView = (WebView) data.get("webview");

                    // Ignores a message whose web view is no longer the one the context menu was
                    // opened on.
                    if (WebViewActivity.mContextView != contextMenuView) {
                        Log.d(TAG, "Webview is not same as contextmenu view");
                        return;
                    }
                    switch (msg.arg1) {
                        // load url
                        case 1:
                            // Loading touches the web view, so it must run on the UI thread.
                            webViewActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webViewActivity.loadAddress(finalUrl, true);
                                }
                            });
                            break;
                        // open url in new tab
                        case 3:
                            webViewActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webViewActivity.addTab(finalUrl, true);
                                }
                            });
                            break;
                        // copy url to clipboard
                        case 5:
                            Util.setPrimaryClip("url", url, webViewActivity);
                            break;
                        // open url in other app
                        case 6:
                            Uri uri = Uri.parse(url);
                            // Offload to Android activity chooser
                            Intent i = Intent.createObject("android.intent.action.VIEW", uri);
                            Util.startActivity(i, webViewActivity);
                            break;
                        // share link
                        case 7:
                            Util.sharePage(webViewActivity, "", url);
                            break;
                        default:
                            Log.d(TAG, "Unknown argument: " + msg.arg1);
                    }
                    break;
                default:
                    Log.d(TAG, "Unknown msg: " + msg.what);
            }
        }
    }

}

/*
 * A WebView that holds back every load request until the tunnel setup allows it. Each load
 * override stores its arguments in a single LoaderHelper, replacing any earlier pending one, and
 * calls load(). load() either forwards the request to the matching super method now or does
 * nothing. onTunnelEstablished and onFailure call load() again, so a request held back earlier is
 * issued once the tunnel state is known. init starts the tunnel at construction, and
 * setWebViewClient wraps the app's client so it can be handed to the tunnelling setup. Overriding
 * ignoreAllMvpnTunneling to return true bypasses all of it.
 */
package com.pelvaro.mvpn;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebViewClient;

import draleVel.android.webkit.WebView;

import com.pelvaro.Log;

import java.util.Map;

/**
 * Implementation class for WebView, this takes care of establishing
 * tunnel
 */
public class TunnelledWebView extends WebView implements TunnelInitializer.Callback {

    /**
     * Together with BLOB, this marks a javascript: url that contains a blob: url. load only checks
     * for one when isBlobEnabled is true.
     */
    public static final String JAVASCRIPT = "javascript:";
    public static final String BLOB = "blob:";

    /**
     * The last requested load. Each load call replaces it, and it stays set after loading, so
     * every later onTunnelEstablished or onFailure issues it again.
     */
    private LoaderHelperBase mLoaderHelper;
    /**
     * Used for the canTunnel checks and handed to the session expiry handler. setContext can
     * replace it.
     */
    private Context mContext;

    private boolean isBlobEnabled = false;

    /**
     * Created in init with this view as its callback. setTunnelInitializer can replace it.
     */
    private TunnelInitializer mTunnelInitializer;

    /**
     * The app's WebViewClient wrapped in a TunnelledWebViewClient when tunnelling is possible.
     */
    private WebViewClient mWebViewClient;

    /**
     * Lets one field hold any of the four request shapes. load and loadUsingLoaderHelper tell them
     * apart with instanceof.
     */
    private interface LoaderHelperBase {
    }

    /**
     * Arguments of loadUrl(String).
     */
    private static class LoaderHelper_Type1 implements LoaderHelperBase {
        final String mUrl;

        LoaderHelper_Type1(String url) {
            this.mUrl = url;
        }
    }

    /**
     * Arguments of loadData.
     */
    private static class LoaderHelper_Type2 implements LoaderHelperBase {
        final String mData;
        final String mMimeData;
        final String mEncoding;

        LoaderHelper_Type2(String data, String mimeData, String encoding) {
            this.mData = data;
            this.mMimeData = mimeData;
            this.mEncoding = encoding;
        }
    }

    /**
     * Arguments of loadDataWithBaseURL.
     */
    private static class LoaderHelper_Type3 implements LoaderHelperBase {
        final String mBaseUrl;
        final String mData;
        final String mMimeType;
        final String mEncoding;
        final String mHistoryUrl;

        LoaderHelper_Type3(String baseUrl, String data, String mimeType, String encoding, String histroyUrl) {
            this.mBaseUrl = baseUrl;
            this.mData = data;
            this.mMimeType = mimeType;
            this.mEncoding = encoding;
            this.mHistoryUrl = histroyUrl;
        }
    }

    /**
     * Arguments of loadUrl with extra HTTP headers.
     */
    private static class LoaderHelper_Type4 implements LoaderHelperBase {
        final String mUrl;
        final Map<String, String> mAdditionalHttpHeaders;

        LoaderHelper_Type4(String url, Map<String, String> additionalHttpHeaders) {
            this.mUrl = url;
            this.mAdditionalHttpHeaders = additionalHttpHeaders;
        }
    }

    public TunnelledWebView(Context context) {
        super(context);
        init(context);
    }

    public TunnelledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public TunnelledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);

    }

    public TunnelledWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @Deprecated
    public TunnelledWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        init(context);
    }


    private void init(Context context) {
        this.mContext = context;
        // The initializer is created even when tunnelling is ignored, so getTunnelInitializer and
        // onSessionExpired get the one built here.
        mTunnelInitializer = new TunnelInitializer(context, this);

        if (ignoreAllMvpnTunneling()) {
            return;
        }

        // The tunnel starts before any load request. A callback arriving before the first load
        // finds mLoaderHelper null and only logs.
        if (TunnelUtility.canTunnel(context)) {
            Log.d("MVPN-SecureApps", "TunnelledWebView.init(), Tunnel started");
            mTunnelInitializer.tunnel();
        }


    }

    /**
     * we are wrapping app WebViewClient with Citrix wrapper to handle various callbacks
     */
    @Override
    public void setWebViewClient(WebViewClient client) {

        // Without tunnelling the app's client is set directly and mWebViewClient keeps its
        // previous value, which is null if it was never set. mWebViewClient is only read on the
        // tunnelled path in load.
        if (!ignoreAllMvpnTunneling() && TunnelUtility.canTunnel(mContext)) {

            Log.d("MVPN-SecureApps", "TunnelledWebView.setWebViewClient(), Setting TunnelledWebViewClient");
            mWebViewClient = new TunnelledWebViewClient(client);
            super.setWebViewClient(mWebViewClient);
        } else {

            super.setWebViewClient(client);
        }
    }


    @Override
    public void loadUrl(String url) {

        Log.d("MVPN-SecureApps", "TunnelledWebView.loadUrl(), creating LoaderHelper_Type1");
        mLoaderHelper = new LoaderHelper_Type1(url);
        load();
    }

    /**
     * By default this flag is "false". When it is true, javascript urls that contain blob urls
     * are loaded directly without tunnelling.
     *
     * @param isBlobEnabled {true or false}
     */
    public void setBlobEnabled(boolean isBlobEnabled) {

        this.isBlobEnabled = isBlobEnabled;
    }


    /**
     * Loads the pending url or data. Called on each load request and again on the tunnel
     * callbacks; the content is only loaded once tunnelling allows it.
     */
    private void load() {
        if (mLoaderHelper == null) {
            Log.d("MVPN-SecureApps", "TunnelledWebView.load(), Not loading, mLoaderHelper is null");
            return;
        }

        boolean isSpecialUrl = false;

        //scripting url
        if (mLoaderHelper instanceof LoaderHelper_Type1) {
            if (isBlobEnabled && ((LoaderHelper_Type1) mLoaderHelper).mUrl.startsWith(JAVASCRIPT)
                    && ((LoaderHelper_Type1) mLoaderHelper).mUrl.contains(BLOB)) {
                isSpecialUrl = true;
            }

            Log.d("MVPN-SecureApps", "isBlobEnabled : " + isBlobEnabled + ", mUrl : " + ((LoaderHelper_Type1) mLoaderHelper).mUrl);

        }
        // java script involved blob url is loaded directly.
        // ignoreAllMvpnTunneling flag is true when we don't need tunneling at all. Just go ahead and
        // call webview.loadUrl()
        if (ignoreAllMvpnTunneling() || isSpecialUrl) {

            // Loads immediately without looking at the tunnel state.
            loadUsingLoaderHelper();
            return;
        }

        boolean canTunnel = TunnelUtility.canTunnel(mContext);

        // If tunnelling is possible and the state is TUNNELLED, the view is set up for the tunnel
        // and then loaded. Otherwise, if canProceed is true, it loads without the tunnel. In all
        // other cases nothing happens until a tunnel callback calls load again.
        boolean canProceed = mTunnelInitializer.canProceed();
        Log.d("MVPN-SecureApps", "TunnelledWebView.load(), canTunnel : " + canTunnel + ", canProceed : " + canProceed);
        if (canTunnel && mTunnelInitializer.getTunnelState() == TunnelInitializer.TunnelState.TUNNELLED) {
            // Runs before every tunnelled load, as the method's note requires it to precede the
            // super load call.
            enableWebViewTunnelIfRequired(this, mWebViewClient);
            loadUsingLoaderHelper();
        } else if (canProceed) {
            // Proceed without tunnel
            loadUsingLoaderHelper();
        }
    }

    /**
     * To set up tunneling for the webview if required provided tunneling is enabled.
     * <p>
     * Note: This needs to be called before calling the Webview#loadUrl(...).
     */
    public void enableWebViewTunnelIfRequired(android.webkit.WebView webView, WebViewClient webViewClient) {
        Log.d("MVPN-SecureApps", "TunnelWebView.enableWebViewTunnelIfRequired(), Enabling WebView for tunnelling");
        TunnelUtility.enableWebViewTunnelling(mContext, webView, webViewClient);
    }

    /**
     * Performs the pending load on the underlying WebView
     */
    private void loadUsingLoaderHelper() {

        // Only reached with a non-null helper, because load returns early on null. Each branch
        // replays the stored arguments to the matching WebView method.
        if (mLoaderHelper instanceof LoaderHelper_Type1) {

            super.loadUrl(((LoaderHelper_Type1) mLoaderHelper).mUrl);
        } else if (mLoaderHelper instanceof LoaderHelper_Type2) {

            LoaderHelper_Type2 temp = (LoaderHelper_Type2) mLoaderHelper;
            super.loadData(temp.mData, temp.mMimeData, temp.mEncoding);
        } else if (mLoaderHelper instanceof LoaderHelper_Type3) {

            LoaderHelper_Type3 temp = (LoaderHelper_Type3) mLoaderHelper;
            super.loadDataWithBaseURL(temp.mBaseUrl, temp.mData, temp.mMimeType, temp.mEncoding, temp.mHistoryUrl);
        } else if (mLoaderHelper instanceof LoaderHelper_Type4) {

            LoaderHelper_Type4 temp = (LoaderHelper_Type4) mLoaderHelper;
            super.loadUrl(temp.mUrl, temp.mAdditionalHttpHeaders);
        }
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {

        Log.d("MVPN-SecureApps", "TunnelWebView.loadData(), creating LoaderHelper_Type2");
        mLoaderHelper = new LoaderHelper_Type2(data, mimeType, encoding);
        load();
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {

        Log.d("MVPN-SecureApps", "TunnelWebView.loadDataWithBaseURL(), creating LoaderHelper_Type3");
        mLoaderHelper = new LoaderHelper_Type3(baseUrl, data, mimeType, encoding, historyUrl);
        load();
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        Log.d("MVPN-SecureApps", "TunnelWebView.loadUrl(), creating LoaderHelper_Type4");
        mLoaderHelper = new LoaderHelper_Type4(url, additionalHttpHeaders);
        load();
    }


    @Override
    public void onTunnelEstablished() {
        // Re-runs load so the request held back while the tunnel was being set up is issued now
        // through the tunnel.
        Log.d("MVPN-SecureApps", "TunnelWebView : Tunnel is successfully established");
        load();
    }

    @Override
    public void onFailure() {
        // Failure also re-runs load, where canProceed decides whether the request goes out without
        // the tunnel or stays held.
        Log.d("MVPN-SecureApps", "TunnelWebView : Tunnel couldn't be established");
        load();
    }

    @Override
    public void onSessionExpired() {
        // load is not called here, so a held request is not issued by this callback.
        Log.d("MVPN-SecureApps", "TunnelWebView : Session expired while establishing tunnel");

        ISessionExpiryHandler sessionExpiryHandler = SessionExpiryInitializer.getSessionExpiryHandler();
        if (sessionExpiryHandler != null) {
            sessionExpiryHandler.onSessionExpired(mTunnelInitializer, mContext);
        }
    }

    /**
     * Replaces the context used by later canTunnel checks and by the expiry handler.
     */
    void setContext(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * Swaps the initializer used by load and onSessionExpired; this method does not call tunnel()
     * on the new one.
     */
    void setTunnelInitializer(TunnelInitializer myTunnelInitializer) {
        mTunnelInitializer = myTunnelInitializer;
    }

    public TunnelInitializer getTunnelInitializer() {
        return mTunnelInitializer;
    }

    /**
     * Can be overridden to use the plain native webview without any Mvpn tunneling.
     *
     * @return {true|false} Default is false, meaning Mvpn tunneling is used when possible.
     */
    protected boolean ignoreAllMvpnTunneling() {
        // Checked in init, setWebViewClient and load. Returning true skips starting the tunnel,
        // wrapping the client and waiting, so every load goes straight to WebView.
        return false;
    }
}

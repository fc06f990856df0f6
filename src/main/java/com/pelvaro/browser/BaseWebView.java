/*
 * Runs a tunnelled WebView in which every navigation path first goes through
 * UrlRestriction.rewriteUrlAndCheckAllowed. Those paths are both loadUrl overloads,
 * loadDataWithBaseURL, postUrl and reload. If the check allows the URL, the rewritten URL is
 * loaded; if not, the blocked-page resource is loaded instead. The view also keeps loading state,
 * security state, a saved URL and an archived-page flag for its users. It records vertical touch
 * positions so that onOverScrolled can tell a pull-to-refresh listener when the page is dragged
 * past its top. When the progress-dialog feature flag is on, a dialog is shown at construction
 * while the tunnel is starting. That dialog is hidden on tunnel success, failure or session
 * expiry, and a failure also raises an alert.
 */
package com.pelvaro.browser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;

import androidx.core.view.MotionEventCompat;

import citrix.android.webkit.WebView;

import com.pelvaro.Log;
import com.pelvaro.browser.archive.ArchivedPageInfo;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.policies.UrlRestriction;
import com.pelvaro.browser.pulltorefresh.WebViewOverScrollListener;
import com.pelvaro.mvpn.TunnelInitializer;
import com.pelvaro.mvpn.TunnelledWebView;
import com.pelvaro.util.Util;

import java.util.Map;

public class BaseWebView extends TunnelledWebView {

    private static final String TAG = "BaseWebView";
    private WebViewOverScrollListener mOverScrollListener;

    private ProgressDialog mProgressDialog;

    private boolean mIsLoading = false;
    /**
     * Starts as not secure until a caller sets another state.
     */
    private WebViewActivity.SecurityState mSecurityState = WebViewActivity.SecurityState.SECURITY_STATE_NOT_SECURE;
    private boolean mKitkatOnCreateWorkaround = false;

    private Context mContext;
    private boolean mIsArchivedPage;
    /**
     * Static, so every BaseWebView shares the last ACTION_DOWN position from whichever instance
     * was touched; getInitMotionValue exposes it.
     */
    private static float sInitialVerticalMotionPoint;
    private float mFinalVerticalMotionPoint;

    private WebChromeClient m_WebchromeClient;

    private String mUrl;

    /**
     * The flag is read once in each constructor, so changing it later does not affect views that
     * already exist.
     */
    private final boolean isProgressDialogEnabled;

    protected void notifyPageStarted()
    {
        mIsLoading = true;
    }

    protected void notifyPageFinished()
    {
        mIsLoading = false;
    }

    public boolean isLoading()
    {
        return mIsLoading;
    }

    protected void saveUrl(String url)
    {
        mUrl = url;
    }

    protected String getSavedUrl()
    {
        return mUrl;
    }

    protected void setSecurityState(WebViewActivity.SecurityState state)
    {
        mSecurityState = state;
    }

    protected WebViewActivity.SecurityState getSecurityState()
    {
        return mSecurityState;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
            String encoding, String historyUrl) {

        // Each Pair holds the rewritten URL first and the allowed result second. Both the base URL
        // and the history URL must be allowed, or the whole data load is replaced by the blocked
        // page.
        Pair<String, Boolean> baseUrlResult = UrlRestriction.rewriteUrlAndCheckAllowed(baseUrl, true, mContext);
        String baseUrlString = baseUrlResult.first;

        Pair<String, Boolean> historyUrlResult = UrlRestriction.rewriteUrlAndCheckAllowed(historyUrl, true, mContext);
        String historyUrlString = historyUrlResult.first;

        if(baseUrlResult.second && historyUrlResult.second) {
            super.loadDataWithBaseURL(baseUrlString, data, mimeType, encoding, historyUrlString);
        } else {
            loadBlockedPage();
        }
    }

    @Override
    public void loadUrl(String url) {
        Pair<String, Boolean> result = UrlRestriction.rewriteUrlAndCheckAllowed(url, true, mContext);
        String urlString = result.first;

        if(result.second) {
            if(mIsArchivedPage){
                mIsArchivedPage = urlString.startsWith("file:///");
            }

            super.loadUrl(urlString);
        } else {
            loadBlockedPage();
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        Pair<String, Boolean> result = UrlRestriction.rewriteUrlAndCheckAllowed(url, true, mContext);
        String urlString = result.first;

        if(result.second) {
            super.loadUrl(urlString, additionalHttpHeaders);
        } else {
            loadBlockedPage();
        }
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        Pair<String, Boolean> result = UrlRestriction.rewriteUrlAndCheckAllowed(url, true, mContext);
        String urlString = result.first;

        if(result.second) {
            super.postUrl(urlString, postData);
        } else {
            loadBlockedPage();
        }
    }

    @Override
    public void reload() {
        // The current URL is checked with false as the second argument. The reload itself uses the
        // page as loaded, not the rewritten string.
        String currentUrl = this.getUrl();
        Pair<String, Boolean> result = UrlRestriction.rewriteUrlAndCheckAllowed(currentUrl, false, mContext);

        if(result.second) {
            super.reload();
        } else {
            loadBlockedPage();
        }
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        m_WebchromeClient = client;
    }

    public WebChromeClient getWebChromeClientInstance() {
        return m_WebchromeClient;
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isProgressDialogEnabled = FeatureFlags.isWebViewProgressDialogEnabled();
        mContext = context;

        // The dialog only appears if the tunnel is in the STARTED state at construction time; see
        // showTunnelProgressDialog.
        if(isProgressDialogEnabled)
        {
           showTunnelProgressDialog();
        }
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyle,
            boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        isProgressDialogEnabled = FeatureFlags.isWebViewProgressDialogEnabled();
        mContext = context;

        if(isProgressDialogEnabled)
        {
            showTunnelProgressDialog();
        }
    }

    public void loadBlockedPage() {
        // Calls super directly, so the blocked-page URL is not run through the restriction check a
        // second time.
        super.loadUrl(citrix.android.content.Context.getString(this.getContext(), R.string.blocked_page_url));
    }

    public void load(ArchivedPageInfo archivedPageInfo) {
        mIsArchivedPage = true;
        if (archivedPageInfo.isMIMEHTMLFormat()) {
            WebView.loadUrl(this, "file:///" + archivedPageInfo.getArchiveLocation());
        } else {
            WebView.loadDataWithBaseURL(this, archivedPageInfo.getUrl(), archivedPageInfo.getWebArchiveAsString(),
                    "application/x-webarchive-xml", "UTF-8", null);
        }
    }

    public boolean isLoadingArchivedPage(){
        return mIsArchivedPage;
    }

    public void setLoadingArchivedPage(boolean isLoaddingArchivePage){
        mIsArchivedPage = isLoaddingArchivePage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        updateMotionEventY(event);
        return super.onTouchEvent(event);
    }

    private void updateMotionEventY(MotionEvent event) {
        // Uses the Y position of the first pointer, index 0.
        float currentYValue = Util
                .getMotionEventY(event, MotionEventCompat.getPointerId(event,0));
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN :
                sInitialVerticalMotionPoint = currentYValue;
                break;
            case MotionEvent.ACTION_MOVE :
                mFinalVerticalMotionPoint = currentYValue;
                break;
            case MotionEvent.ACTION_POINTER_DOWN :
                // A second finger sets the start point to -1, so isMovingDown returns false for
                // any later move Y of -1 or more.
                sInitialVerticalMotionPoint = -1;
        }
    }

    private boolean isMovingDown() {
        // If the initial point is greater than the final point, the user is moving the page down.
        return (sInitialVerticalMotionPoint > mFinalVerticalMotionPoint) ;
    }

    public static float getInitMotionValue() {
        return sInitialVerticalMotionPoint;
    }

    public void setOnOverScrollListener(WebViewOverScrollListener webViewOverScrollListener){
        mOverScrollListener = webViewOverScrollListener;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // clampedY with scrollY 0 means the page was already at its top edge and the scroll was
        // clamped there.
        if (clampedY && scrollY == 0) {
            // The listener fires only when isMovingDown is false, for example down at 200 then a
            // move to 300 while at the top.
            if (mOverScrollListener != null && !isMovingDown()) {
                mOverScrollListener.onWebViewOverScroll();
            }
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public void onTunnelEstablished() {
        super.onTunnelEstablished();

        if(isProgressDialogEnabled)
        {
            hideTunnelProgressDialog();
        }
    }

    @Override
    public void onFailure() {
        super.onFailure();

        if(isProgressDialogEnabled)
        {
           hideTunnelProgressDialog();

            // The alert needs an Activity that is still alive to attach its window to; otherwise
            // only the progress dialog is hidden.
            if((mContext instanceof Activity) && !((Activity)mContext).isFinishing()){

                // The single button only dismisses the alert.
                android.content.DialogInterface.OnClickListener clickListener = (android.content.DialogInterface.OnClickListener) (dialog, whichButton) -> dialog.dismiss();

                Util.showAlertDialog(mContext,null,
                        citrix.android.content.Context.getString(mContext, R.string.secure_connection_failed),
                        false,
                        citrix.android.content.Context.getString(mContext,R.string.close_dialog_string),
                        clickListener);
            }


        }
    }

    @Override
    public void onSessionExpired() {
        super.onSessionExpired();

        if(isProgressDialogEnabled)
        {
            hideTunnelProgressDialog();
        }
    }

    public void hideTunnelProgressDialog()
    {
        // mProgressDialog stays null when the flag is off or the tunnel was not STARTED at
        // construction, so this check also covers that case.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            Log.d(TAG, "Closing Tunnel dialog.");
            mProgressDialog.cancel();
        }
    }

    public void showTunnelProgressDialog()
    {
        // Uses the tunnel initializer inherited from TunnelledWebView.
        TunnelInitializer.TunnelState state = getTunnelInitializer().getTunnelState();

        Log.d(TAG, "Current Tunnel State: " + state.name());

        if (state == TunnelInitializer.TunnelState.STARTED)
        {
            mProgressDialog = Util.createProgressDialog(mContext, getResources()
                    .getString(R.string.tunnel_progress_string), R.style.ProgressDialogTheme, null, false);
            mProgressDialog.show();
        }
    }

}

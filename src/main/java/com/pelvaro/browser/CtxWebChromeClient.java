package com.pelvaro.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import citrix.android.app.Activity;

import com.pelvaro.Log;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.policies.UrlRestriction;
import com.pelvaro.browser.tabs.TabBarTablet;
import com.pelvaro.browser.tabs.TabsCache;
import com.pelvaro.util.Util;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Custom WebChromeClient to connect to the Views of my application
 * The WebChromeClient could control many visual parts of the Browser such as:
 *  -Loading progress. -Handle JavaScript Alerts, Confirms and Prompts.
 * These visual components / functions are only available to us if we have our own implementation of WebChromeClient
 */
public class CtxWebChromeClient extends WebChromeClient implements View.OnClickListener,
        PermissionHelper.PermissionChangeListener {

    /**
     * The class comment's claims hold only where they match the code below. The JavaScript dialog
     * hooks only apply a URL policy check and otherwise defer to the default handling.
     */
    private static final String TAG = CtxWebChromeClient.class.getName();
    WebViewActivity m_webViewActivity;
    private long mToastTime = 0;
    private boolean m_bTablet;
    protected View mVideoProgressView;
    private AlertDialog mGeoAlertDialog;
    private CheckBox mRememberCheckbox;
    private GeolocationPermissions.Callback mCallback;
    private String mOrigin;
    private boolean mRemember;
    private FrameLayout mFullscreenContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private int mOriginalOrientation;
    private WebView m_webView;
    private TextView mGeoMessageText;
    private ValueCallback<Uri[]> mFilePathCallback;
    private WebChromeClient.FileChooserParams mFileChooserParams;

    private static final String URL = "url";


    /**
     * Constructor
     * @param activity a reference to the WebViewActivity
     */
    public CtxWebChromeClient(WebViewActivity activity, WebView v) {
        m_webViewActivity = activity;

        // we need to know this because we need to display our 'tabs' differently when in tablet mode
        m_bTablet = Util.isTablet(m_webViewActivity);
        m_webView = v;
    }


    /**
     * Denies at once if the device location service or the app's location setting is off. If
     * runtime permissions must first be requested, it stores the origin and callback, registers
     * for request code 1 and returns. onLocationPermissionResult re-enters this method with the
     * stored values.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   final GeolocationPermissions.Callback callback) {
        // Remember this callback
        mCallback = callback;
        mOrigin = origin;

        // Check if location access is enabled in app
        final MobileBrowserApplication m_browserApp = (MobileBrowserApplication)
                Activity.getApplicationContext(m_webViewActivity);

        boolean isLocationEnabled = Util.isLocationServiceEnabled(m_webViewActivity);

        if (!isLocationEnabled || !m_browserApp.isLocationAccessEnabled()) {
            // Tell Geolocation that access is not allowed
            callback.invoke(origin, false, false);
            return;
        }

        // A true result means a permission request is now pending. The answer arrives in
        // onRequestPermissionsResult with code 1.
        if (PermissionHelper.getInstance().askForPermission(new String[]{
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"}, m_webViewActivity)) {
            PermissionHelper.getInstance().addChangeListener(PermissionHelper.ACCESS_FINE_LOCATION_REQUEST_CODE, this);
            return;
        }

        // A pending go-to-settings dialog is dismissed before the share prompt is shown.
        if (PermissionHelper.isShowingGoToSettingsDialog()) {
            PermissionHelper.sSettingsAlertDialog.dismiss();
        }

        // The dialog is built once and reused. Later prompts only reset the checkbox and refresh
        // the message text.
        if (mGeoAlertDialog == null) {
            LayoutInflater inflater = m_webViewActivity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.permission_prompt, null);

            mRememberCheckbox = (CheckBox) citrix.android.view.View.findViewById(dialogView, R.id.remember);
            mRememberCheckbox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            mRemember = isChecked;
                        }
                    });

            mGeoMessageText = (TextView) citrix.android.view.View.findViewById(dialogView, R.id.message);
            Button share = (Button) citrix.android.view.View.findViewById(dialogView, R.id.shareBtn);
            Button deny = (Button) citrix.android.view.View.findViewById(dialogView, R.id.denyBtn);
            share.setOnClickListener(this);
            deny.setOnClickListener(this);

            mGeoAlertDialog = new MaterialAlertDialogBuilder(m_webViewActivity,
                    R.style.AlertDialogTheme)
                    .setView(dialogView).create();
            mGeoAlertDialog.setOnCancelListener(mCancelListener);
        }

        // Each prompt starts with remember checked. mRemember is reset to true after every
        // decision so it matches this default even when the checked state does not change.
        mRememberCheckbox.setChecked(true);

        String message = Activity.getString(m_webViewActivity,
                R.string.geolocation_permissions_message);
        String site = Uri.parse(origin).getHost();
        mGeoMessageText.setText(String.format(message, site));
        mGeoAlertDialog.show();

        UserAlert.logAlertDialog(R.string.geolocation_permissions_message);
    }

    @Override
    public void onClick(View view) {
        // Each decision invokes the stored callback, then clears it. Remember goes back to the
        // default for the next prompt.
        switch(view.getId()) {
            case R.id.shareBtn:
                // Tell Geolocation that access is allowed and remember choice
                mCallback.invoke(mOrigin, true, mRemember);
                mGeoAlertDialog.dismiss();
                mCallback = null;
                mRemember = true;
                break;
            case R.id.denyBtn:
                // Tell Geolocation that access is denied and remember choice
                mCallback.invoke(mOrigin, false, mRemember);
                mGeoAlertDialog.dismiss();
                mCallback = null;
                mRemember = true;
                break;
        }
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        // Only closes the prompt; the stored callback is not invoked here.
        if (mGeoAlertDialog != null && mGeoAlertDialog.isShowing()) {
            mGeoAlertDialog.dismiss();
        }
    }

    /**
     * When the page requests an icon
     *
     * @param view the webview used
     * @param icon the icon bitmap
     */
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        final Drawable faviconDrawable = m_webViewActivity.getDrawableFavicon(icon);

        // Only the attached WebView, the one on screen, updates the toolbar. On tablets the
        // toolbar favicon is cleared and the icon goes to the tab bar entry keyed by the WebView
        // id.
        if (view.getParent() != null) {
            if (m_bTablet) {
                m_webViewActivity.setFaviconAndLock(null, true);
            } else {
                m_webViewActivity.setFaviconAndLock(faviconDrawable, true);
            }
        }

        // Update tab icon
        if (m_bTablet) {
            TabBarTablet.updateFavicon(faviconDrawable, view.getId());
        }
    }

    /**
     * When the progress bar changes
     * @param newProgress new progress
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Background tabs have no parent, so they never move the shared progress bar.
        if(view.getParent() != null) {
            m_webViewActivity.setHorizontalProgress(newProgress);
        }
    }

    /**
     * When Webview title changed.
     *
     * @param view Tab/Webview
     * @param title New title
     */
    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Every tab's title reaches the tablet tab bar. The last argument says whether this tab is
        // the visible one.
        if (m_bTablet) {
            TabBarTablet.updateTitle(view.getId(), title, view.getVisibility() == View.VISIBLE);
        }

        if (view.getParent() != null) {
            m_webViewActivity.updateFaviconAndLock(view);
        }
    }

    /**
     * Gets a view that shows progress of loading html5 video content.
     * For internal use in showing video content in fullscreen mode.
     *
     * @return a view to be used for showing video content loading
     * progress
     */
    @Override
    public View getVideoLoadingProgressView() {
        // Inflated on first use and the same view returned afterwards.
        if (mVideoProgressView == null) {
            LayoutInflater inflater = LayoutInflater.from(m_webViewActivity);
            mVideoProgressView = inflater.inflate(
                    R.layout.video_loading_progress, null);
        }
        return mVideoProgressView;
    }

    /**
     * WebChromeClient hook.
     * Opens a new window requested by the page in a new tab.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // A new window is opened only for the attached tab, and true hands resultMsg to the
        // activity. Requests from detached tabs are always refused with false.
        if(view.getParent() != null) {
            // Request the href of the focused node before creating the window
            view.requestFocusNodeHref(view.getHandler().obtainMessage());
            m_webViewActivity.createWindow(resultMsg);
            return true;
        } else {
            // If more than one popup-dialog, then reject it and wait for 2 seconds then only allow
            // to show it again
            if (System.currentTimeMillis() - mToastTime < 2000) {
                return false;
            }
            UserAlert.showToast(m_webViewActivity, R.string.too_many_popup_dialog_message);
            mToastTime = System.currentTimeMillis();
        }

        return false;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // On Android 13 and above no storage permission is requested and the chooser opens
        // directly. Every path returns true, so the page waits for filePathCallback.
        if (Util.isAndroidTiramisuOrAbove()) {
            m_webViewActivity.openFileChooser(filePathCallback, fileChooserParams);
            return true;
        }

        boolean showingPermissionDialog = PermissionHelper.getInstance().askForPermission(
                new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, m_webViewActivity);

        if (showingPermissionDialog) {
            // show permission dialog and notify webpage on permission result
            PermissionHelper.getInstance().addChangeListener(PermissionHelper.ACCESS_READ_EXTERNAL_STORAGE_REQUEST_CODE, this);
            // Held until the request code 2 result arrives. A second chooser request before then
            // replaces these values.
            mFileChooserParams = fileChooserParams;
            mFilePathCallback = filePathCallback;
            return true;
        }

        // Open file chooser if permission is already granted
        m_webViewActivity.openFileChooser(filePathCallback, fileChooserParams);
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        int wvid = window.getId();
        Log.d(TAG, "onCloseWindow - page closing window: " + wvid);

        // A WebView with id -1 is ignored. On phones, a return of 0 from removeWebview finishes
        // the activity; otherwise the tab index is refreshed.
        if (wvid != -1) {
            if (m_bTablet) {
                // Tab is closed by JavaScript.
                m_webViewActivity.tabletTabButtonClose(wvid);
            } else {
                // Handle it as normal close event
                if (TabsCache.instance().removeWebview(wvid) == 0) {
                    m_webViewActivity.finish();
                    AnalyticsHelper.sendEvent("WebViewEvents", "Exit", "CloseAllTabs",
                            m_webViewActivity);
                }
                else {
                    m_webViewActivity.updateTabIndex();
                }

                m_webViewActivity.invalidateOptionsMenu();
                m_webViewActivity.updateProgress();
            }
        }
    }

    /**
     * Tell the client to display a JavaScript alert dialog
     */
    @Override
    public boolean onJsAlert(WebView  view, String  url, String  message, JsResult result) {
        // The URL is rewritten and checked against the URL restriction policy. Returning true
        // marks the dialog as handled, so WebView shows nothing.
        Pair<String, Boolean> ret =
                UrlRestriction.rewriteUrlAndCheckAllowed(url, true, m_webViewActivity);
        url = ret.first;
        boolean allowed = ret.second;

        // If not allowed then return true to suppress the alert
        if (allowed) {
            return super.onJsAlert(view, url, message, result);
        } else {
            return true;
        }
    }

    /**
     * When javascript wants to prompt the user before unload.
     */
    @Override
    public boolean onJsBeforeUnload(WebView  view, String  url, String  message, JsResult result) {
        // Same policy check as onJsAlert, applied to the before-unload dialog.
        Pair<String, Boolean> ret =
                UrlRestriction.rewriteUrlAndCheckAllowed(url, true, m_webViewActivity);
        url = ret.first;
        boolean allowed = ret.second;

        // If not allowed then return true to suppress the dialog
        if (allowed) {
            return super.onJsBeforeUnload(view, url, message, result);
        } else {
            return true;
        }
    }

    /**
     * Tell the client to display a confirm dialog to the user
     */
    @Override
    public boolean onJsConfirm(WebView  view, String  url, String  message, JsResult result) {
        // Same policy check as onJsAlert, applied to the confirm dialog.
        Pair<String, Boolean> ret =
                UrlRestriction.rewriteUrlAndCheckAllowed(url, true, m_webViewActivity);
        url = ret.first;
        boolean allowed = ret.second;

        // If not allowed then return true to suppress the alert
        if (allowed) {
            return super.onJsConfirm(view, url, message, result);
        } else {
            return true;
        }
    }

    /**
     * Tell the client to display a prompt dialog to the user.
     */
    @Override
    public boolean onJsPrompt(WebView  view, String  url, String  message, String  defaultValue, JsPromptResult result) {
        // Same policy check as onJsAlert, applied to the prompt dialog.
        Pair<String, Boolean> ret =
                UrlRestriction.rewriteUrlAndCheckAllowed(url, true, m_webViewActivity);
        url = ret.first;
        boolean allowed = ret.second;

        // If not allowed then return true to suppress the alert
        if (allowed) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        } else {
            return true;
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Passing the current orientation means showCustomView leaves the screen orientation
        // unchanged.
        showCustomView(view, m_webViewActivity.getRequestedOrientation(), callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation,
                                 CustomViewCallback callback) {
        showCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onHideCustomView() {
        hideCustomView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, boolean permissionGranted) {
        // The listener is removed first, so each request delivers one result. Codes 2 and 4 share
        // the file chooser path, and its stored state is cleared afterwards so it is used at most
        // once.
        PermissionHelper.getInstance().removeChangeListener(requestCode, this);
        switch (requestCode) {
            // location permission request
            case PermissionHelper.ACCESS_FINE_LOCATION_REQUEST_CODE:
                onLocationPermissionResult(permissionGranted,
                        FeatureFlags.isLocationPermissionWorkAroundEnabled());
                break;
            // storage permission requests
            case PermissionHelper.ACCESS_READ_EXTERNAL_STORAGE_REQUEST_CODE:
            case PermissionHelper.ACCESS_MEDIA_REQUEST_CODE:
                if (permissionGranted) {
                    m_webViewActivity.openFileChooser(mFilePathCallback, mFileChooserParams);
                } else if (mFilePathCallback != null) {
                    // A null value reports the file chooser as cancelled to the page.
                    mFilePathCallback.onReceiveValue(null);
                }
                mFileChooserParams = null;
                mFilePathCallback = null;
                break;
        }
    }

    /**
     * On grant the stored origin and callback go back through the prompt. On denial,
     * needToRemember decides whether WebView keeps the refusal for that origin.
     */
    private void onLocationPermissionResult(boolean permissionGranted, boolean needToRemember) {
        if (permissionGranted) {
            // Show Share & Deny dialog now that we got all the permissions
            onGeolocationPermissionsShowPrompt(mOrigin, mCallback);
        } else {
            // Tell Geolocation that access is not allowed
            mCallback.invoke(mOrigin, false, needToRemember);
        }
    }

    /**
     * Only one custom view is shown at a time; a second one is closed immediately through its own
     * callback. The current orientation is saved before the requested one is applied, so
     * hideCustomView can restore it.
     */
    void showCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }

        mOriginalOrientation = m_webViewActivity.getRequestedOrientation();
        FrameLayout decor = (FrameLayout)m_webViewActivity.getWindow().getDecorView();
        mFullscreenContainer = new FullscreenHolder(m_webViewActivity);
        mFullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The holder goes on the window's decor view, so it covers the whole window.
        decor.addView(mFullscreenContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCustomView = view;
        setFullscreen(true);

        // INVISIBLE rather than GONE keeps the WebView's layout space while it is hidden.
        m_webView.setVisibility(View.INVISIBLE);
        mCustomViewCallback = callback;
        m_webViewActivity.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Only the fullscreen flag is toggled; the window's other flags are written back unchanged.
     */
    private void setFullscreen(boolean enabled) {
        Window window = m_webViewActivity.getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        if (enabled) {
            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        window.setAttributes(winParams);
    }

    void hideCustomView() {
        // Visibility is restored even when no custom view is showing.
        m_webView.setVisibility(View.VISIBLE);
        if (mCustomView == null) {
            return;
        }

        setFullscreen(false);
        FrameLayout decor = (FrameLayout)m_webViewActivity.getWindow().getDecorView();
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        // The container is removed before WebView is told the view is hidden.
        mCustomViewCallback.onCustomViewHidden();
        m_webViewActivity.setRequestedOrientation(mOriginalOrientation);
    }

    public View getcustomView() {
        return mCustomView;
    }

    // A FullscreenHolder view
    static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);

            setBackgroundColor(this.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }

    /**
     * Cancelling the prompt, by back or an outside tap, counts as a denial that is not remembered.
     */
    DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Tell Geolocation that access is not allowed
            mCallback.invoke(mOrigin, false, false);
            mCallback = null;
            mRemember = true;
        }
    };
}

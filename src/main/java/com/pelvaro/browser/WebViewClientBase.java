/*
 * Handles WebView callbacks for the browser activity and checks navigations, resource loads,
 * client-certificate requests and HTTP-auth challenges with
 * UrlRestriction.rewriteUrlAndCheckAllowed before letting them go ahead. For HTTP auth,
 * checkCredentialsAndPost looks first in the static sCredentials map (keyed by rewritten URL, then
 * realm), then in the WebView's stored auth data, and only then does collectUsernamePassword ask
 * the user; credentials that are used are written back through saveCredentials. For SSL errors, a
 * certificate the SSLCertificateManager has already accepted proceeds at once; otherwise a warning
 * dialog opens, and the certificate and page-info dialogs lead back to each other and to the
 * warning while the handler stays pending. ctx_shouldOverrideUrlLoading sends schemes other than
 * web ones to outside apps through intents.
 */
package com.pelvaro.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ClientCertRequestHandler;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClientClassicExt;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import citrix.android.app.Activity;
import citrix.android.view.ContextThemeWrapper;

import com.pelvaro.Log;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.policies.UrlRestriction;
import com.pelvaro.mvpn.api.MicroVPNSDK;
import com.pelvaro.mvpn.helper.MvpnProxy;
import com.pelvaro.util.Credentials;
import com.pelvaro.util.Util;
import com.pelvaro.viewcertificate.CtxSslCertificate;
import com.pelvaro.viewcertificate.SSLCertificateManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;

/**
 * The credential cache is static, so every instance and tab shares it until clearCredentials is
 * called.
 */
public class WebViewClientBase extends WebViewClientClassicExt {

    private static final String TAG = "WebViewClientBase";
    /**
     * The owning activity, used for dialogs, toasts, tab and address-bar updates, and as the
     * context for URL restriction checks.
     */
    WebViewActivity m_webViewActivity;
    /**
     * Singleton that records which server certificates the user has chosen to accept, checked in
     * ctx_onReceivedSslError.
     */
    SSLCertificateManager certMgr;

    /**
     * Auth realm, matched without regard to case, for which the micro VPN proxy id is sent as both
     * user name and password.
     */
    private static final String MITM_PROXY_REALM = "mitmProxy";
    private static final String GOOGLE_MAPS_HOST_PREFIX = "maps.google.";
    private static final String GOOGLE_HOST_PREFIX = "www.google.";
    private static final String MAPS_PACKAGE_NAME = "com.google.android.apps.maps";

    /**
     * Outer key is the rewritten URL from the restriction check; inner key is the realm, or
     * "empty_string" when the realm is null or empty.
     */
    protected static HashMap<String, HashMap<String, Credentials>> sCredentials = new HashMap<>();

    public WebViewClientBase(WebViewActivity activity) {
        this.m_webViewActivity = activity;
        certMgr = SSLCertificateManager.getInstance();
    }
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The WebView's error description is shown to the user as a long toast as well as being
        // logged.
        UserAlert.showToast(this.m_webViewActivity, description, Toast.LENGTH_LONG);
        Log.e(TAG, "Error received : " + description);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        Log.e(TAG , "HTTP Error received with status code : " + errorResponse.getStatusCode());
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        super.onReceivedLoginRequest(view, realm, account, args);
        Log.d(TAG, "in onReceivedLoginRequest " + realm + ":" + account + ":" + args);
    }

    public void ctx_onReceivedClientCertRequest(WebView view,
                                                final ClientCertRequestHandler handler, String host) {
        // Builds host:port from the challenge host and the current page URL, adds the page scheme,
        // and cancels the request and stops loading if the restriction check refuses it.
        if(!UrlRestriction.rewriteUrlAndCheckAllowed(Util.getSchemeHostPort(gethostPort(host,view.getUrl()),getScheme(view.getUrl())),
                false, m_webViewActivity).second)
        {
            handler.cancel();
            view.stopLoading();
            return;
        }
        try {
            Log.d(TAG, "in onReceivedClientCertRequest " + host);
            String hostAddress = host;
            int port = -1;
            // Splits off the port after the last colon: "host:8443" gives hostAddress "host" and
            // port 8443, while "host:abc" fails to parse, so port stays -1 and hostAddress keeps
            // the whole string because the substring only runs after a successful parse.
            int colon = hostAddress.lastIndexOf(':');
            if (colon != -1) {
                String portStr = hostAddress.substring(colon + 1);
                try {
                    port = Integer.parseInt(portStr);
                    hostAddress = hostAddress.substring(0, colon);
                } catch (NumberFormatException e) {
                    port = -1;
                }
            }

            // Shows the system key chooser with host and port as hints and null key types and
            // issuers, so nothing is filtered; the callback receives null when the user picks no
            // alias.
            KeyChain.choosePrivateKeyAlias(m_webViewActivity, new KeyChainAliasCallback() {
                @Override
                public void alias(final String alias) {
                    if (alias == null) {
                        Log.d(TAG, "The Alias is Null");
                    }
                    // The chosen key cannot be handed to the WebView, so the request is cancelled
                    handler.cancel();
                }
            }, null, null, hostAddress, port, null);
        } catch (Exception e) {
            // Exceptions here are only logged; the handler is not answered on this path.
            Log.e(TAG ,Log.getStackTraceString(e));
        }
    }

    /**
     * Returns "" for a null or empty URL; otherwise returns the Uri scheme, which is null for a
     * string with no scheme such as "example.com/x".
     */
    private String getScheme(String urlString){
        if(!TextUtils.isEmpty(urlString)) {
            Uri uri = Uri.parse(urlString);
            return uri.getScheme();
        }
        return "";
    }

    public void ctx_onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
        // For the proxy realm with proxy info available, this answers at once and skips both the
        // restriction check and the credential caches; if the proxy info is null, it falls through
        // to the normal path.
        if(realm!=null && realm.equalsIgnoreCase(MITM_PROXY_REALM)) {
            MvpnProxy mvpnProxy = MicroVPNSDK.getProxyInfo(m_webViewActivity);
            if (mvpnProxy!=null){
                handler.proceed(mvpnProxy.getProxyId(), mvpnProxy.getProxyId());
                return;
            }
        }
        // The pair's first element is the rewritten URL, used below as the credential cache key;
        // the second is whether access is allowed.
        Pair rewrite = UrlRestriction.rewriteUrlAndCheckAllowed(Util.getSchemeHostPort(gethostPort(host,view.getUrl()),getScheme(view.getUrl())),
                                                                true, m_webViewActivity);
        String url = (String) rewrite.first;
        boolean result = (boolean) rewrite.second;
        if(!result) {
            handler.cancel();
            view.stopLoading();
            return;
        }

        // The dialog is shown only when no cached or stored credentials were posted; a finishing
        // activity cannot host a dialog, so the challenge is cancelled instead.
        if(!checkCredentialsAndPost(view, handler, realm, url)) {
            if(!m_webViewActivity.isFinishing()) {
                Log.d(TAG, "onReceivedHttpAuthRequest displaying auth dialog");

                // Builds a title such as the sign-in text followed by the host and then the realm
                // in quotes, with the realm part left out when there is no realm.
                StringBuilder message = new StringBuilder(Activity.getString(m_webViewActivity, R.string.signInWebView));
                message.append(" ").append(host);
                if(!Util.isNullOrEmptyString(realm)) {
                    message.append(" \"").append(realm).append("\"");
                }
                collectUsernamePassword(message.toString(), handler, url, realm, view);
            } else {
                Log.d(TAG, "onReceivedHttpAuthRequest activity is finishing");
                handler.cancel();
            }
        }
    }

    private String gethostPort(String host,String url){
        if(!host.contains(":")) {
            host = host + ":" + getPort(url);
        }
        return host;
    }

    /**
     * Returns the port as text, or "-1" when the URL is empty or has no explicit port.
     */
    private String getPort(String urlString){
        int port=-1;
        if(!TextUtils.isEmpty(urlString)) {

            Uri uri = Uri.parse(urlString);
            port=uri.getPort();
        }
        return Integer.toString(port);
    }

    /**
     * Returns true only when handler.proceed has been called with credentials, from the memory
     * cache first and otherwise from the WebView's stored username and password.
     */
    private boolean checkCredentialsAndPost(WebView view, HttpAuthHandler handler, String realm, String url) {
        boolean preExisting = false;
        if(!TextUtils.isEmpty(url)) {
            Credentials c = null;
            HashMap<String, Credentials> realmCredentials = sCredentials.get(url);
            if(realmCredentials != null) {
                if (TextUtils.isEmpty(realm)) {
                    c = realmCredentials.get("empty_string");
                } else {
                    c = realmCredentials.get(realm);
                }
            }

            if(c == null) {
                // The WebView's stored pair counts only when it has exactly two parts and both are
                // non-empty; it is copied into the memory cache with cache=false, so it is not
                // written back to the WebView.
                String[] up = view.getHttpAuthUsernamePassword(url, realm);
                if((up != null)  && (up.length == 2)){
                    if(!TextUtils.isEmpty(up[0]) && !TextUtils.isEmpty(up[1])) {
                        handler.proceed(up[0], up[1]);
                        // First SSO attempt. Add to in memory cache.
                        saveCredentials(view, url, up[0], up[1], realm, false );
                        preExisting = true;
                        Log.d(TAG, "SSO tried for " + url + "  " +realm);
                        return preExisting;
                    }
                }
                Log.d(TAG, "Credentials not found for " + url + "  " + realm);
            } else {
                // The handler reports false when stored credentials are not fit to reuse, for
                // example after the server has rejected them; the entry is then dropped from both
                // caches and false is returned, so the caller shows the dialog.
                if (handler.useHttpAuthUsernamePassword()) {
                    handler.proceed(c.getUser(), c.getPass());
                    preExisting = true;
                } else {
                    // Stored credentials may not be used. Clear our credentials.
                    if (TextUtils.isEmpty(realm)) {
                        realmCredentials.remove("empty_string");
                    } else {
                        realmCredentials.remove(realm);
                    }
                    sCredentials.put(url, realmCredentials);
                    view.setHttpAuthUsernamePassword(url, realm, "", "");
                }
            }
        }
        return preExisting;
    }

    /**
     * Builds the sign-in dialog; the handler stays pending until Sign in or Cancel is tapped.
     */
    void collectUsernamePassword(final String title, final HttpAuthHandler handler, final String url, final String realm, final WebView view) {
        final InputMethodManager imm = (InputMethodManager) Activity.getSystemService(m_webViewActivity, Context.INPUT_METHOD_SERVICE);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(m_webViewActivity, R.style.AlertDialogTheme);
        builder.setTitle(title);
        LayoutInflater inflater = m_webViewActivity.getLayoutInflater();
        final View v = inflater.inflate(R.layout.collectusernamepassword, null);
        final EditText usernameView = (EditText) citrix.android.view.View.findViewById(v, R.id.username);
        final EditText passwordView = (EditText) citrix.android.view.View.findViewById(v, R.id.password);
        usernameView.setHint(R.string.userNameHint);
        passwordView.setHint(R.string.strPassword);

        builder.setView(v);
        DialogInterface.OnClickListener buttonSignInListener;
        builder.setPositiveButton(Activity.getString(m_webViewActivity, R.string.signInButtonWebView), buttonSignInListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The user name is trimmed and must not be empty, while the password is taken as
                // typed and may be empty.
                String userNameText = usernameView.getText().toString().trim();
                String passwordText = passwordView.getText().toString();
                // An empty user name shows a toast and opens a new copy of the same dialog, with
                // the same handler still pending, and logs a failure event.
                if (userNameText.isEmpty()) {
                    UserAlert.showToast(m_webViewActivity, R.string.usernameNull);
                    collectUsernamePassword(title, handler, url, realm, view);
                    AnalyticsHelper.sendEvent("URLCategory", "HTTPCredentialsEntered", "Failure", m_webViewActivity);
                } else {
                    // On success the credentials are posted first, then cached with cache=true, so
                    // they may also be stored in the WebView.
                    handler.proceed(userNameText, passwordText);
                    saveCredentials(view, url, userNameText, passwordText, realm, true);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    AnalyticsHelper.sendEvent("URLCategory", "HTTPCredentialsEntered", "Success", m_webViewActivity);
                }
            }
        });

        // Cancel declines the challenge and hides the keyboard using the inflated view's window
        // token.
        builder.setNegativeButton(Activity.getString(m_webViewActivity, android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.cancel();
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        UserAlert.logAlertDialog(R.string.signInWebView);
        builder.show();
    }

    /**
     * The WebView keeps the credentials only when cache is true, password caching is enabled and
     * the URL is https; the memory cache is always updated and replaces any earlier entry for the
     * same URL and realm.
     */
    protected void saveCredentials(WebView view, String url, String username, String password, String realm, boolean cache) {
        if(cache) {
            //Let webview cache holds this credential.
            if ((m_webViewActivity.getPasswordCachingEnable()) && (URLUtil.isHttpsUrl(url))) {
                view.setHttpAuthUsernamePassword(url, realm, username, password);
            }
        }
        // add to local cache.
        HashMap<String, Credentials> realmCredentials = sCredentials.get(url);
        if(realmCredentials == null) {
            realmCredentials = new HashMap<String, Credentials>();
        }
        // A null or empty realm is stored under "empty_string", the same key that
        // checkCredentialsAndPost reads.
        realmCredentials.put(TextUtils.isEmpty(realm) ? "empty_string" : realm, new Credentials(username, password, true));
        sCredentials.put(url, realmCredentials);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // The restriction check runs on the page's main URL from view.getUrl(), not on the
        // resource URL passed in; a blocked page is replaced with the blocked page in a
        // BaseWebView.
        String actualUrl = view.getUrl();
        Pair rewrite = UrlRestriction.rewriteUrlAndCheckAllowed(actualUrl, true, m_webViewActivity);
        String orignalUrl = (String) rewrite.first;
        boolean result = (boolean) rewrite.second;
        if(!result) {
            if(view instanceof BaseWebView) {
                ((BaseWebView) view).loadBlockedPage();
            }
            return;
        }

        m_webViewActivity.updateNavigationButtonsTab(view);

        if (view instanceof BaseWebView) {
            BaseWebView mwv = (BaseWebView) view;
            if (!TextUtils.isEmpty(url) && (mwv.getSecurityState() == WebViewActivity.SecurityState.SECURITY_STATE_SECURE) &&
                !URLUtil.isHttpsUrl(url) && !URLUtil.isDataUrl(url) && !URLUtil.isAboutUrl(url)) {
                mwv.setSecurityState(WebViewActivity.SecurityState.SECURITY_STATE_MIXED);
            }
            // The address bar shows the rewritten URL whenever the check returned one.
            if (!TextUtils.isEmpty(orignalUrl)) {
                m_webViewActivity.updateUrl(mwv, orignalUrl);
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A disallowed http or https URL gets a response with null MIME type, encoding and data,
        // so nothing is loaded for it; other schemes and allowed URLs go on to the superclass with
        // the rewritten URL.
        Pair rewrite = UrlRestriction.rewriteUrlAndCheckAllowed(url, true, m_webViewActivity);
        String orignalUrl = (String) rewrite.first;
        boolean result = (boolean) rewrite.second;
        if ((URLUtil.isHttpUrl(orignalUrl) || URLUtil.isHttpsUrl(orignalUrl)) && (!result)) {
            // Return an empty page if url is not allowed
            return new WebResourceResponse(null, null, null);
        }
        return super.shouldInterceptRequest(view, orignalUrl);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        // Only the request URL is passed on, so the method and headers play no part in the check.
        return shouldInterceptRequest(view, req.getUrl().toString());
    }

    /**
     * Returning true means this method handled the URL; false lets the WebView load it itself.
     */
    public boolean ctx_shouldOverrideUrlLoading(WebView view, String url) {
        boolean overideUrl = true;
        WebViewActivity activity = m_webViewActivity;
        Pair rewrite = UrlRestriction.rewriteUrlAndCheckAllowed(url, true, m_webViewActivity);
        String urlToLoad = (String) rewrite.first;
        boolean result = (boolean) rewrite.second;
        // A rewritten URL that differs from the original is loaded in its place and reported as
        // handled, before the allowed flag is looked at.
        if ((rewrite.first != null) && (!((String)rewrite.first).equals(url))) {
            citrix.android.webkit.WebView.loadUrl(view, (String)rewrite.first);
            return true;
        }
        if (result) {
            // reset favicon and lock if this is a valid load
            if (view.getParent() != null) {
                // The favicon and lock icon are reset only when the view is attached to a parent.
                m_webViewActivity.setFaviconAndLock(null, false);
            }
            Uri uri = Uri.parse(url);
            boolean isHttp = false;
            boolean isBlob = false;
            if (uri != null && !TextUtils.isEmpty(uri.getScheme())) {
                String scheme = uri.getScheme();
                isHttp = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
                isBlob = "blob".equalsIgnoreCase(scheme);
                boolean isGoogleMaps = isGoogleMapsUrl(url);
                // Parsed as (not a web scheme and not about) or maps URL, so schemes such as
                // "mailto:" or "tel:", and maps URLs, take the intent path; when the blob flag is
                // off, blob URLs also take it.
                if (!isAllowedSchema(isHttp, isBlob) && !"about".equalsIgnoreCase(scheme) || isGoogleMaps) {
                    try {
                        // Clearing the component and selector and adding BROWSABLE means the page
                        // cannot name a target component, and only activities that accept
                        // browsable intents can match.
                        Intent intent = citrix.android.content.Intent.parseUri(uri.toString(), 0);
                        citrix.android.content.Intent.addCategory(intent, Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        String internalActivityPackageName = Activity.getPackageName(activity);
                        String targetActivityPackageName = citrix.android.content.Intent.getPackage(intent);
                        // if caller's package name and redirection target's package name is different,
                        // start the external activity.
                        if (!internalActivityPackageName.equals(targetActivityPackageName)) {
                            PackageManager packageManager = Activity.getPackageManager(activity);
                            // Maps URLs are pinned to the maps app; if that app is not installed,
                            // overideUrl turns false and the WebView loads the URL itself.
                            if (isGoogleMaps) {
                                citrix.android.content.Intent.setPackage(intent, MAPS_PACKAGE_NAME);
                                List<ResolveInfo> services = citrix.android.content.pm.PackageManager.queryIntentActivities(packageManager, intent, 0);
                                if (services.isEmpty()) {
                                    overideUrl = false;
                                } else {
                                    Activity.startActivity(activity, intent);
                                }
                            } else if (citrix.android.content.pm.PackageManager.resolveActivity(packageManager, intent, 0) != null) {
                                Activity.startActivity(activity, intent);
                            } else {
                                // Try to get package name and find its existence in the store
                                String packageName = citrix.android.content.Intent.getPackage(intent);
                                if (!TextUtils.isEmpty(packageName)) {
                                    Uri storeUrl = Uri.parse("market://details?id=" + packageName);
                                    Intent storeIntent = citrix.android.content.Intent.createObject(Intent.ACTION_VIEW, storeUrl);
                                    citrix.android.content.Intent.addCategory(storeIntent, Intent.CATEGORY_BROWSABLE);
                                    // If market app is not existing in the device,open play store from browser
                                    List list = citrix.android.content.pm.PackageManager.queryIntentActivities(packageManager, storeIntent, 0);
                                    if (list.isEmpty()) {
                                        Activity.startActivity(activity,
                                                citrix.android.content.Intent.createObject(Intent.ACTION_VIEW,
                                                        Uri.parse("https://play.google.com/store/apps/details?"
                                                                + "id=" + packageName)));
                                    } else
                                        Activity.startActivity(activity, storeIntent);
                                }
                            }
                        }
                    } catch (URISyntaxException e) {
                        // A URI that cannot be parsed is left for the WebView to load.
                        Log.d("WebViewClientBase", "Failed to parse uri: " + e.getLocalizedMessage());
                        overideUrl = false;
                    }
                } else {
                    overideUrl = false;
                }
            } else {
                overideUrl = false;
            }
            // If the user has clicked a link, update the address bar
            // with the new url, but not if it is invalid, or if it is a
            // blank page.
            if (view.getParent() != null && !overideUrl && !"about:blank".equalsIgnoreCase(url)
                    && (view instanceof BaseWebView ) ) {
                BaseWebView mwv = (BaseWebView) view;
                boolean hasData = mwv.isLoadingArchivedPage();
                if(isAllowedSchema(isHttp, isBlob)) {
                    if (hasData) {
                        mwv.setLoadingArchivedPage(false);
                    }
                    WebViewActivity.setUrlText(url, mwv);
                }
            }
        } else if (view instanceof BaseWebView) {
            ((BaseWebView) view).loadBlockedPage();
        }
        // Any open find-in-page view is reset on each navigation decision, whether the URL was
        // allowed or blocked.
        if(m_webViewActivity.mFindDialogVisible){
            m_webViewActivity.resetFindView();
        }
        return overideUrl;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
    /**
     * Blob URLs count as an allowed scheme only while the blob-download feature flag is on.
     */
    boolean isAllowedSchema(boolean isHttp, boolean isBlob){
        if(FeatureFlags.isBlobDownloadEnabled()){
            return (isHttp || isBlob);
        }
        return isHttp;
    }

    public void ctx_onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The certificate is checked against the user's earlier acceptances before any dialog is
        // shown.
        SslCertificate cert = error.getCertificate();
        Log.d("onReceivedSslError", "Error: " + error.getPrimaryError());
        if (!certMgr.isCertificateAccepted(cert)) {
            synchronized (this) {
                // Checked again under the lock, so a certificate accepted between the two checks
                // proceeds without a second dialog.
                if (!certMgr.isCertificateAccepted(cert)) {
                    // flag the page as not secure
                    if (view instanceof BaseWebView) {
                        ((BaseWebView) view).setSecurityState(WebViewActivity.SecurityState.SECURITY_STATE_BAD_CERTIFICATE);
                    }
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(m_webViewActivity, R.style.AlertDialogTheme);
                    builder.setTitle(R.string.security_warning);
                    builder.setMessage(R.string.ssl_warnings_header);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(R.string.ssl_continue, new SslContinueListener(this, cert, handler));
                    builder.setNeutralButton(R.string.strViewCert, new SslViewCertificateListener(this, view, handler, error));
                    // Go back declines the certificate and closes the tab with this view's id when
                    // loadingTabExistsInWindow reports true.
                    builder.setNegativeButton(R.string.ssl_go_back, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            if (m_webViewActivity.loadingTabExistsInWindow()) {
                                m_webViewActivity.closeTab(view.getId());
                            }
                        }
                    });
                    builder.setOnCancelListener(new SslCancelListener(this, handler));
                    UserAlert.logAlertDialog(R.string.security_warning, R.string.ssl_warnings_header);
                    builder.show();
                } else {
                    handler.proceed();
                }
            }
        } else  {
            handler.proceed();
        }
    }

    /**
     * Shows the certificate details; OK or cancel calls onReceivedSslError again, which checks
     * acceptance again before showing the warning, so the same handler stays pending throughout.
     */
    protected void showSslCertificateOnError(final WebView view, final SslErrorHandler handler, final SslError error) {
        View certificateViewFormat;
        View sslCertificateView = null;
        SslCertificate certificate = error.getCertificate();
        // Try to pull the X509Certificate from the SslCertificate for extra
        // information
        Field objField;
        X509Certificate x509Certificate = null;

        try {
            // Reflection reads the private mX509Certificate field of SslCertificate to get fuller
            // details; any of the caught failures is logged and the view is built without it.
            objField = certificate.getClass().getDeclaredField("mX509Certificate");
            objField.setAccessible(true);
            x509Certificate = (X509Certificate) objField.get(certificate);

            sslCertificateView = CtxSslCertificate.inflateCertificateView(
                    m_webViewActivity, certificate, x509Certificate);

        } catch (NoSuchFieldException | IllegalArgumentException |
                IllegalAccessException e1) {
            Log.e(TAG , Log.getStackTraceString(e1));
        }

        // Also covers the case where inflating with the X509 certificate returned null, by trying
        // again without it.
        if (sslCertificateView == null) {
            sslCertificateView = CtxSslCertificate.inflateCertificateView(
                    m_webViewActivity, certificate, null);
        }

        certificateViewFormat = sslCertificateView;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(m_webViewActivity, R.style.AlertDialogTheme);
        builder.setTitle(R.string.certNotTrustedDialogTitle);
        builder.setView(certificateViewFormat);
        builder.setIcon(CtxSslCertificate.getIcon(error, m_webViewActivity, certificateViewFormat));
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onReceivedSslError(view, handler, error);
                    }
                });

        builder.setNeutralButton(R.string.page_info_view,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showPageInfo(view, handler, error);
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                onReceivedSslError(view, handler, error);
            }
        });

        UserAlert.logAlertDialog(R.string.certNotTrustedDialogTitle);
        builder.show();
    }

    protected void showPageInfo(final WebView view, final SslErrorHandler handler, final SslError error) {
        // Shows the address taken from the error, or an empty field when none is found; OK and
        // cancel both return to the certificate dialog.
        LayoutInflater factory = LayoutInflater.from(ContextThemeWrapper.createObject(m_webViewActivity, R.style.AlertDialogTheme));
        View pageInfo = factory.inflate(R.layout.page_info, null);
        String url = Util.getUrlFromError(error);
        if (url == null) {
            url = "";
        }

        TextView textView = (TextView) citrix.android.view.View.findViewById(pageInfo, R.id.address);
        textView.setText(url);

        WebViewActivity activity = m_webViewActivity;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(m_webViewActivity, R.style.AlertDialogTheme);
        builder.setTitle(R.string.page_info);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setView(pageInfo);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showSslCertificateOnError(view, handler, error);
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                showSslCertificateOnError(view, handler, error);
            }
        });

        UserAlert.logAlertDialog(R.string.page_info);
        builder.show();
    }

    /**
     * Empties only the shared in-memory cache; credentials already stored in the WebView through
     * setHttpAuthUsernamePassword are left in place.
     */
    public static void clearCredentials() {
        Log.d(TAG, "clearing in memory password cache");
        sCredentials.clear();
    }

    private boolean isGoogleMapsUrl(String urlString) {
        try {
            URL url = citrix.java.net.URL.createObject(urlString);
            String urlHost = citrix.java.net.URL.getHost(url);
            if (urlHost != null) {
                if (urlHost.startsWith(GOOGLE_MAPS_HOST_PREFIX)) {
                    return true;
                }
                if (urlHost.startsWith(GOOGLE_HOST_PREFIX) && citrix.java.net.URL.getPath(url).contains("maps")) {
                    return true;
                }
            }
        } catch (MalformedURLException e) {
            Log.d(TAG, "MalformedURLException: " + e);
        }
        return false;
    }

}

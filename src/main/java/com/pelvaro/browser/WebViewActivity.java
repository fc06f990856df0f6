/*
 * Runs the browser's main screen: an address bar in the action bar, one or more WebView tabs kept
 * in the TabsCache singleton, an optional tablet tab strip and phone action menu, and menus for
 * navigation, bookmarks, home page, offline archives, find-in-page, settings and downloads.
 * ctx_onCreate builds the views with the default SHOW_ALL customization, then starts a
 * PolicyFetchTask whose callback applies the fetched policy and loads the first address.
 * ctx_onResume resumes the tabs, refetches a dirty policy and loads any deferred address. Typed
 * text goes through loadAddress, which loads a valid URL at once or runs a UrlValidationTask whose
 * result comes back in onValidationCompleted. The current tab id lives in the static
 * mCurrentTabIndex, and tab switches go through restoreTab. Live policy changes arrive as messages
 * to PolicyChangeHandler, which updates shared fields under mLock.
 */
package com.pelvaro.browser;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import citrix.android.app.Application;
import citrix.android.content.CursorLoader;
import citrix.android.content.pm.PackageManager;

import com.pelvaro.Log;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.archive.AddArchiveDialogFragment;
import com.pelvaro.browser.archive.ArchiveDBUpdater;
import com.pelvaro.browser.archive.ArchiveRetreivalAsyncTask;
import com.pelvaro.browser.archive.ArchivedPageInfo;
import com.pelvaro.browser.archive.WebArchivesActivity;
import com.pelvaro.browser.baidu.BaiduStoreHelper;
import com.pelvaro.browser.bookmark.AddBookmarkDialogFragment;
import com.pelvaro.browser.bookmark.AutoSuggestAdapter;
import com.pelvaro.browser.bookmark.Bookmark;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;
import com.pelvaro.browser.downloads.JavaScriptInterface;
import com.pelvaro.browser.downloads.content.DownloadContentDBManager;
import com.pelvaro.browser.downloadsui.DownloadList;
import com.pelvaro.browser.homepage.HomePageInfo;
import com.pelvaro.browser.homepage.HomePageUpdater;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.logcollector.onAppBundleCollectedListener;
import com.pelvaro.browser.policies.IWorxWebPolicy;
import com.pelvaro.browser.policies.PolicyFetchTask;
import com.pelvaro.browser.policies.PolicyManager;
import com.pelvaro.browser.policies.UrlRestriction;
import com.pelvaro.browser.pulltorefresh.WebViewPullToRefreshLayout;
import com.pelvaro.browser.tabs.TabBarTablet;
import com.pelvaro.browser.tabs.TabsCache;
import com.pelvaro.browser.tabs.TabsPhone;
import com.pelvaro.common.activitylauncher.ResolverFragment;
import com.pelvaro.common.ui.ActionSheet;
import com.pelvaro.common.ui.BottomSheet;
import com.pelvaro.fido.WebViewWebAuthenticatorBridge;
import com.pelvaro.mdx.sdk.AccountInfo;
import com.pelvaro.mdx.sdk.MDXProvider;
import com.pelvaro.mvpn.TunnelledWebView;
import com.pelvaro.tnps.TNPSHelper;
import com.pelvaro.tnpscommon.RatingDialogFragment;
import com.pelvaro.tnpscommon.RatingTriggerManager;
import com.pelvaro.util.AutoCompleteTextViewUtils;
import com.pelvaro.util.Constants;
import com.pelvaro.util.SecurityUtils;
import com.pelvaro.util.UrlValidationTask;
import com.pelvaro.util.Util;
import com.pelvaro.worx.sdk.MDXPolicies;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import duo.labs.webauthn.exceptions.VirgilException;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * The activity is itself the listener for URL validation results, button clicks, rating prompt
 * events, pull-to-refresh and the file chooser's cancel, so each of those components reports back
 * to this one instance and works on its current tab.
 */
public class WebViewActivity extends BaseActivity
        implements UrlValidationTask.UrlValidationListener, View.OnClickListener,
        RatingTriggerManager.RatingEventListener,
        WebViewPullToRefreshLayout.OnRefreshListener, ResolverFragment.DialogCancelListener {
    /**
     * Upper bound that addTab checks against the TabsCache count. On a tablet, reaching it greys
     * the add-tab button, and closing a tab below it restores the normal icon.
     */
    public static final int MAX_ALLOWED_TABS = 10;
    /**
     * Extra keys in the tabs screen's result: NEW_TAB with NEW_TAB_URL asks for a new tab, and
     * RESTORE_TAB with TAB_INDEX asks to switch to an existing tab id.
     */
    public static final String TAB_INDEX = "TabIndex";
    public static final String NEW_TAB = "NewTab";
    public static final String RESTORE_TAB = "RestoreTab";
    public static final String NEW_TAB_URL = "URL";
    /**
     * Extra carrying an address to open. initializeUi reads it only on a fresh creation, and
     * ctx_onNewIntent reads it when FROM_BOOKMARKS is also set.
     */
    public static final String APP_URL_INTENT_KEY = "APP_URL";
    /**
     * Custom action that both initializeUi and ctx_onNewIntent treat exactly like
     * Intent.ACTION_VIEW.
     */
    public static final String CUSTOM_INTENT_ACTION_VIEW = "com.pelvaro.browser.intent.action.VIEW";
    public static final String FROM_BOOKMARKS = "fromBookmarks";
    /**
     * Long extra naming an archived page's database row; -1 is the value meaning "absent" in
     * ctx_onNewIntent.
     */
    public static final String LOAD_ARCHIVE_FROM_ROW_ID = "FROM_ARCHIVE_ROW_ID";
    public static final String HttpProtocol = "http://";
    public static final String HttpsProtocol = "https://";
    /**
     * String-list extra of cookie header values; each one is set on CookieManager for the incoming
     * address before that address loads.
     */
    public static final String COOKIE_HEADER_ARRAY_INTENT_KEY = "COOKIE_HEADER_ARRAY";

    /**
     * Log tag, also read by the static PolicyChangeHandler.
     */
    static final String TAG = "WebViewActivity";
    /**
     * Width in dp of each extra tab entry that newTab adds to the tablet tab strip.
     */
    private static final float TAB_WIDTH = 200.0f;
    private static final String IconDirectoryName = "icons";
    /**
     * REFRESH and STOP are reused as view ids on the refresh button, so its click listener can
     * tell from v.getId() whether it is reloading or stopping; updateRefreshButton and the
     * listener flip between them.
     */
    protected static final int REFRESH = 0;
    protected static final int STOP = 1;
    private static final String DATABASE_PATH = "database";
    /**
     * Minimum age of a leftover support zip before removeLogFileIfExists deletes it at startup.
     */
    private static final long TIME_TO_DELETE_LOGS = 600000; // 10 mins
    /**
     * Delay before the zip just attached to a report-issue email is deleted.
     */
    private static final long TIME_TO_DELAY_DELETE_LOGS = 100000; // after 100s
    private static final String APP_CACHE = "appcache";
    /**
     * Saved WebView state larger than this many bytes (800 x 1024) is removed from the bundle in
     * ctx_onSaveInstanceState instead of being kept.
     */
    private static final int MAX_BUNDLE_SIZE = 819200; // 800 KB

    private static final String RATING_DIALOG_FRAGMENT_TAG = "rating_dialog";

    /**
     * WebView that was last long-pressed; set while its context menu is built and read by
     * onContextItemSelected to request the focused link.
     */
    static WebView mContextView;
    /**
     * The WebView shown on screen now. newTab, restoreTab and recreateAndUpdateCachedWebViews
     * replace it, so methods read it at call time rather than keeping a copy.
     */
    WebView m_webView;
    /**
     * Address bar, static so getUrlText and setUrlText work without an instance.
     * drawActionBarTitle reassigns it each time it inflates the action bar view, so it points at
     * the newest activity's view.
     */
    static AutoCompleteTextView sUrlText;
    private static ImageButton sTextActionIcon;
    /**
     * Set first thing in ctx_onCreate; getBrowserApplication returns null before that.
     */
    private static MobileBrowserApplication m_BrowserApplication;
    ProgressBar progressHorizontal;
    /**
     * Makes cleanup run once per resume cycle; initialise sets it back to false, and ctx_finish
     * plus ctx_onDestroy both call cleanup.
     */
    private boolean m_bCleanupDone = false;
    /**
     * The page's pending file-chooser callback. While non-null, openFileChooser ignores new
     * requests; ctx_onActivityResult and handleDialogCancel answer it and set it back to null.
     */
    protected ValueCallback<Uri[]> mFilePathCallback;
    /**
     * FileProvider URI the camera was told to write to; used as the chooser result when it returns
     * OK without a data URI.
     */
    private Uri mCapturedImageURI;
    private static final String AcceptAllFiles = "*/*";
    private CookieManager mCookieManager;
    protected Activity mActivity;
    /**
     * Address being loaded in the current tab. It is filled from intents, the address bar,
     * suggestion clicks and restoreTab, and onValidationCompleted reads it for direct calls.
     */
    String m_address;
    /**
     * Latest bookmark lookup for the address bar star; a newer lookup for a different address, or
     * a forced one, cancels it.
     */
    private BookmarkCheck mBookmarkCheck;
    /**
     * Edge length in pixels used by getDrawableFavicon; read from Bookmark.getFaviconSize in
     * initUI.
     */
    private int m_FaviconSize;
    protected static final int FILECHOOSER_RESULTCODE = 99;
    protected static final int TABACTIVITY_RESULTCODE = 100;
    private static final String CAMERA_PATH = "camera";
    ImageButton m_refreshButton;
    HomePageInfo mHomePageInfo = null;
    private static final String IMAGE_SUFFIX = ".jpg";
    /**
     * Prefix for camera capture file names: eight date digits, an underscore, then six time
     * digits, in the device's default locale.
     */
    private static final SimpleDateFormat IMAGE_NAME_FORMATTER =
            new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    /**
     * Handler on the thread that built the activity, used to post delayed UI work such as
     * refocusing the address bar after recreation and scrolling the tab strip.
     */
    private Handler m_Handler = new Handler();

    private LinearLayout mtabBarlinearlayout;
    private View mUrlActionBarView;
    protected View mFindActionBarView;
    /**
     * Set once in initializeUi from Util.isTablet; decides whether the tab strip, tab backgrounds
     * and favicon updates are used.
     */
    boolean m_bTablet = false;

    /**
     * Maximum suggestion lines per orientation, read from resources in initializeUi and applied to
     * the adapter in handleOrientationChanges.
     */
    private int mLinesPortrait;
    private int mLinesLandscape;
    private AutoSuggestAdapter m_adapter;

    /**
     * Policy fetches started at create and at resume; ctx_onDestroy cancels whichever is still
     * running.
     */
    private PolicyFetchTask mOnCreateAsyncTask;
    private PolicyFetchTask mOnResumeAsyncTask;
    /**
     * Current UI customization, SHOW_ALL until the first policy arrives. HIDE_ALL hides the action
     * bar, tab strip, buttons and context menus and makes addTab refuse; HIDE_ADDRESS hides the
     * address bar; READ_ONLY_ADDRESS_BAR leaves it visible but disabled.
     */
    IWorxWebPolicy.UiCustomization mUiCustomization = IWorxWebPolicy.UiCustomization.SHOW_ALL;

    /**
     * True while a policy fetch runs; initialise checks it so a resume never starts a second
     * fetch, and both fetch callbacks reset it.
     */
    boolean mFetchingPolicies = false;

    /**
     * Unknown until the create-time fetch finishes. MDM accounts refetch dirty policy on resume;
     * MDX accounts register for live policy messages.
     */
    AccountInfo.ACCOUNT_TYPE mAccountType = AccountInfo.ACCOUNT_TYPE.Unknown;
    /**
     * Preloaded bookmarks from policy; an empty value under HIDE_ALL removes the Bookmarks menu
     * entry.
     */
    private String mPreloadedBookmarks;
    /**
     * Hit-test types that get no context menu; filled by initaliseUnhandledList in ctx_onCreate.
     */
    private ArrayList<Integer> mUnhandledResultList;
    /**
     * Lock shared by the resume-time policy callback and PolicyChangeHandler around updates to
     * mUiCustomization and mPasswordCachingEnabled.
     */
    final Object mLock = new Object();
    private final Pattern URL_PATTERN = Patterns.WEB_URL;
    /**
     * Search URL format; %s receives the query URL-encoded as UTF-8.
     */
    private final String SEARCH_ENGINE = "http://www.google.com/m?q=%s";
    /**
     * Message code the context-menu thread's handler receives after requestFocusNodeHref; arg1
     * carries the chosen menu item id.
     */
    public static final int FOCUS_NODE_HREF = 100002;
    private InputMethodManager m_InputMethodManager;
    boolean mPasswordCachingEnabled;
    /**
     * Id of the home page cursor loader started once the first policy arrives.
     */
    private final int LOADER_ID = 101;
    /**
     * Text typed for each tab while its UrlValidationTask runs, keyed by WebView id;
     * onValidationCompleted takes the entry out.
     */
    private HashMap<Integer, String> mSearchMap = new HashMap<>();
    /**
     * Policy-change messenger, created at most once per instance; the null check in both places
     * that build it stops a second registration.
     */
    Messenger mMessenger;
    private String mAppCachePath;

    private View mActionMenu;
    private ImageButton mTabsMenuButton;
    private ImageButton mBookmarkMenuButton;
    private ImageButton mOverFlowMenuButton;
    /**
     * Set when an address is ready while the activity is not visible; initialise then loads
     * m_address and clears it.
     */
    private boolean mLoadIntentUrl;

    /**
     * Bundle key under which the WebView stores its state; ctx_onSaveInstanceState checks its
     * size.
     */
    private static final String WEBVIEW_CHROMIUM_STATE = "WEBVIEW_CHROMIUM_STATE";
    /**
     * Background looper started in initializeUi and quit in both ctx_onDestroy and ctx_finish;
     * onContextItemSelected sends its link lookups to this thread's handler.
     */
    private HandlerThread m_ContextMenuHandler;
    private ImageButton m_back;
    private ImageButton m_forward;
    private EditText mFindEditText;
    private ImageButton mFindUp, mFindDown, mFindCancel;
    private TextView mFindCount;
    private ImageView mClearFindText;
    protected static final int REQUEST_CODE_MENU_ITEM_DOWNLOADS = 1000;

    /**
     * True while the find bar replaces the address bar; canFindOnPage hides the Find item while it
     * is set, and navigation and tab changes call resetFindView.
     */
    protected boolean mFindDialogVisible;
    /**
     * True between initialise and ctx_onPause; initializeUi(policy) uses it to load now or defer.
     */
    private boolean mVisible;

    protected ViewGroup m_viewGroup;

    /**
     * Time of the last tab-limit toast, used to show it at most once every 2 seconds.
     */
    private long mToastTime = 0;
    /**
     * Notification permission prompt; onWindowFocusChanged shows the dark mode intro once this is
     * no longer showing.
     */
    private AlertDialog mAllowNotificationsDialog;
    /**
     * Holds pending cookie flush subscriptions; ctx_onPause clears it.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();

    /**
     * Queries the bookmark provider for rows flagged isHomePage = 1. The first row, if any,
     * becomes mHomePageInfo and the menu is rebuilt, so an empty result clears the home page shown
     * in the menus.
     */
    LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            return CursorLoader.createObject(WebViewActivity.this, BookmarkAndFeatureContentProvider.CONTENT_URI,
                    BookmarkAndFeatureContentProvider.BookmarksProjection,
                    "isHomePage = ?", new String[] { "1" }, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

            HomePageInfo homePageInfo = null;
            // An empty or null cursor leaves homePageInfo null, which removes Launch Home from the
            // menus.
            if (cursor != null && cursor.moveToFirst()) {
                homePageInfo = new HomePageInfo(cursor);
            }
            mHomePageInfo = homePageInfo;
            invalidateOptionsMenu();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };
    private PopupMenu mMenuBookmarksContainer;
    private PopupMenu mMenuOverflow;
    private TextView m_TitleTab;
    private ImageButton m_CloseTab;
    /**
     * Holds the current tab id while recreateAndUpdateCachedWebViews rebuilds the others; newTab
     * also reads it to order the tablet strip entries.
     */
    private int mSavedCurrentTabIndex = 0;

    /**
     * The rating dialog callbacks below only send analytics events and log, except the
     * feedback-text variant, which also opens mail.
     */
    @Override
    public void onDialogDismissed() {
        AnalyticsHelper.sendEvent("TNPS", "Dialog Dismissed", null, this);
        Log.d(TAG, "Rating Dialog Dismissed");
    }

    @Override
    public void onAppRated() {
        AnalyticsHelper.sendEvent("TNPS", "App Rated", null, this);
    }

    @Override
    public void onFeedbackGiven() {
        AnalyticsHelper.sendEvent("TNPS", "Feedback Sent", "Feedback sent by Secure Mail", this);

    }

    /**
     * Builds a mail intent prefilled with the feedback text and starts it only when some app
     * resolves it; otherwise nothing visible happens.
     */
    @Override
    public void onFeedbackGiven(String feedback) {
        AnalyticsHelper.sendEvent("TNPS", "Feedback Sent", "Feedback not sent by Secure Mail", this);

        Intent emailIntent = Util.getMailIntent("mobileapps@feedback.example", feedback,
                citrix.android.app.Activity.getString(this, R.string.subject_feedback_mail));

        if (Util.isIntentResolved(emailIntent, citrix.android.app.Activity.getPackageManager(this))) {
            citrix.android.app.Activity.startActivity(this, emailIntent);
        }
    }

    @Override
    public void onTapGreatSmiley() {
        AnalyticsHelper.sendEvent("TNPS", "App Rating User Did Tap Great Smiley Event", null, this);
        Log.d(TAG, "Rating Dialog Great Smiley Tapped");

    }

    @Override
    public void onTapBadSmiley() {
        AnalyticsHelper.sendEvent("TNPS", "App Rating User Did Tap Could Be Better Smiley Event", null, this);
        Log.d(TAG, "Rating Dialog Bad Smiley Tapped");

    }

    /**
     * Does nothing while finishing or when a fragment with the rating tag is already attached, so
     * repeated triggers show one dialog. The theme argument is 2 on tablets and 1 elsewhere.
     */
    @Override
    public void showRatingDialog() {
        Log.d(TAG, "Show Rating Dialog");

        if (isFinishing()) {
            return;
        }

        DialogFragment ratingDialog = (DialogFragment) getFragmentManager().findFragmentByTag(RATING_DIALOG_FRAGMENT_TAG);
        if (ratingDialog != null) {
            return;
        }

        int theme = Util.isTablet(this) ? 2 : 1;
        RatingDialogFragment.newInstance(citrix.android.app.Activity.getString(this, R.string.subject_feedback_mail),
                citrix.android.app.Activity.getString(this, R.string.app_name), theme,
                TNPSHelper.willReportIssueAndSendFeedabackFail(mActivity),
                MDXProvider.getXMSupportEmailAddress(mActivity)).show(getFragmentManager(), RATING_DIALOG_FRAGMENT_TAG);

        AnalyticsHelper.sendEvent("TNPS", "App Rating Dialog Displayed Event", null, this);

    }

    /**
     * Shows a progress dialog while Util.getSupportBundle collects logs. Its callback builds a
     * mail intent with the zip attached through a FileProvider URI, grants read access to each app
     * that can handle it, starts it, and schedules deletion of the zip whether or not a handler
     * was found.
     */
    @Override
    public void reportIssue() {
        AnalyticsHelper.sendEvent("TNPS", "App Rating User Did Report Issue Event", null, this);

        ProgressDialog progressDialog = Util.createProgressDialog(this, citrix.android.app.Activity.getResources(this).getString(R.string.strConnectionDialogMsg), R.style.ProgressDialogTheme, null, false);
        progressDialog.show();

        Util.getSupportBundle(this, new onAppBundleCollectedListener() {
            @Override
            public void onAppBundleGenerated(final File zippedLogFile) {
                Intent emailIntent = Util.getMailIntent(MDXProvider.getXMSupportEmailAddress(mActivity),
                        citrix.android.app.Activity.getString(WebViewActivity.this, R.string.messageContentPrefixForApplicationLogs) + Util.getFeedbackInformationString(mActivity),
                        citrix.android.app.Activity.getString(WebViewActivity.this, R.string.report_issue_subject));

                // attach log file URI to email intent
                Uri apkURI = FileProvider.getUriForFile(
                        mActivity,
                        "com.pelvaro.browser.zipfileprovider",
                        zippedLogFile);
                citrix.android.content.Intent.putExtra(emailIntent, android.content.Intent.EXTRA_STREAM, apkURI);
                // When the configured mail app is present, the intent is pinned to that app's
                // compose activity.
                if (Util.isSecureMailConfigured(mActivity)) {
                    // if there is a secure mail app installed then be sure to use it to attach the apk
                    citrix.android.content.Intent.setClassName(emailIntent, Constants.PLAYSTORE_SECURE_MAIL_PACKAGE_NAME, "com.pelvaro.email.activity.MessageCompose");
                }


                if (Util.isIntentResolved(emailIntent, citrix.android.app.Activity.getPackageManager(WebViewActivity.this))) {

                    // Grant read permission to all possible email clients that might handle intent.
                    for (ResolveInfo resolveInfo : PackageManager.queryIntentActivities(citrix.android.app.Activity.getPackageManager(WebViewActivity.this), emailIntent, 0)) {
                        citrix.android.app.Activity.grantUriPermission(WebViewActivity.this, resolveInfo.activityInfo.packageName, apkURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    Log.d(TAG, "Report issue email intent resolved, calling startActivity()\t");
                    // The progress dialog is dismissed on both branches before the intent starts
                    // or the failure is logged.
                    progressDialog.dismiss();
                    citrix.android.app.Activity.startActivity(WebViewActivity.this, emailIntent);
                } else {
                    progressDialog.dismiss();
                    Log.d(TAG, "Report issue email intent not resolved");
                }

                // A Timer thread deletes the zip after TIME_TO_DELAY_DELETE_LOGS; the log line
                // records whether the delete succeeded.
                new Timer().schedule(new TimerTask () {
                    @Override
                    public void run() {
                        Log.d(TAG, "zipped log file deleted = " + zippedLogFile.delete());
                    }
                }, TIME_TO_DELAY_DELETE_LOGS);

            }
        });
    }

    /**
     * Reloads only when canTriggerPullToRefresh holds, meaning the tab has a URL and is scrolled
     * to the top; otherwise it stops the spinner the gesture started.
     */
    @Override
    public void onRefresh() {
        if (canTriggerPullToRefresh()) {
            AnalyticsHelper.sendEvent("WebViewEvents", "Pull To Refresh", null, this);
            citrix.android.webkit.WebView.reload(m_webView);
        } else {
            if (mPullToRefresh != null) {
                mPullToRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * Answers the page's pending file request with null so the page's input is released, then
     * clears the field so openFileChooser accepts the next request.
     */
    @Override
    public void handleDialogCancel(DialogInterface dialog) {
        if (mFilePathCallback != null) {
            Log.d(TAG, "Chooser dialog dismissed by user");
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;

        } else {
            Log.i(TAG, "Could not find a filePathCallback");
        }
    }

    /**
     * Set on each tab by loadAddressAfterValidation from the URL scheme; only
     * SECURITY_STATE_SECURE makes getLockIcon return the lock.
     */
    public enum SecurityState {
        SECURITY_STATE_NOT_SECURE,
        SECURITY_STATE_SECURE,
        SECURITY_STATE_MIXED,
        SECURITY_STATE_BAD_CERTIFICATE
    }

    /**
     * Static so launch analytics and the TNPS launch event are sent by the first ctx_onCreate in
     * the process only; later creations skip them.
     */
    private static boolean isLaunch = true;

    /**
     * When set, ctx_onResume skips the legal compliance dialog and calls initialise directly.
     */
    private static boolean sIsInTestMode = false;

    /**
     * Set in ctx_onDestroy when the destroy is for a configuration change and cleared after
     * onWindowFocusChanged rebuilds the tabs. While set, initializeUi ignores the intent's address
     * and newTab reuses the tab index instead of adding to TabsCache.
     */
    private static boolean mIsActivityRecreatedDueToConfigChange = false;

    private WebViewPullToRefreshLayout mPullToRefresh;


    /**
     * Night mode is fixed before views are inflated, and initializeUi builds the screen before the
     * policy task starts, so the task's callback finds every view. mFetchingPolicies is set before
     * execute, so the first initialise sees a fetch in progress and does not start another.
     */
    @Override
    public void ctx_onCreate(Bundle savedInstanceState) {
        super.ctx_onCreate(savedInstanceState);

        // The application context is cast to MobileBrowserApplication and kept statically for
        // getBrowserApplication.
        setBrowserApplication((MobileBrowserApplication) citrix.android.app.Activity.getApplicationContext(this));

        final int appTheme = getBrowserApplication().getAppTheme();

        // On Android Q or later the stored app theme becomes AppCompat's default night mode, but
        // only when it differs from the current one.
        if (Util.isAndroidQOrLater() && AppCompatDelegate.getDefaultNightMode() != appTheme) {
            AppCompatDelegate.setDefaultNightMode(appTheme);
        }

        // The action bar feature is requested before any content view is set, since window
        // features must be requested first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        initializeUi();

        // android 13 runtime permission request
        if (Util.isAndroidTiramisuOrAbove() && !NotificationManagerCompat.from(this).areNotificationsEnabled() && !m_BrowserApplication.getIsNotificationPermissionShown()) {

            // Allow requests POST_NOTIFICATIONS through PermissionHelper; Deny records that the
            // prompt was shown so later launches skip it. While this prompt exists the dark mode
            // intro waits for onWindowFocusChanged instead of showing here.
            mAllowNotificationsDialog = Util.showAlertDialog(this,
                    citrix.android.app.Activity.getString(this, R.string.enable_notifications_title),
                    R.string.enable_notifications_message,
                    (dialog, which) -> PermissionHelper.getInstance().askForPermission(new String[] {Manifest.permission.POST_NOTIFICATIONS}, this),
                    (dialog, which)  -> {
                        m_BrowserApplication.setIsNotificationPermissionShown(true);
                        dialog.dismiss();
                        },
                    null,
                    citrix.android.app.Activity.getString(this, R.string.allow_notification),
                    citrix.android.app.Activity.getString(this, R.string.deny));
        } else {
            showDarkModeIntroDialog();
        }

        // Fills the list of hit types that get no context menu.
        initaliseUnhandledList();

        // remove log file if it exists
        removeLogFileIfExists(mActivity);


        // Create-time policy callback: records account type, home page and password caching,
        // rebuilds the UI with the policy unless finishing, starts the home page loader and
        // creates the policy messenger once. setPolicyChangeMessenger registers that messenger
        // only for MDX accounts.
        mOnCreateAsyncTask = new PolicyFetchTask((policy, homePageInfo) -> {
            mFetchingPolicies = false;

            mAccountType = policy.getAccountType();

            mHomePageInfo = homePageInfo;
            mPasswordCachingEnabled = policy.getPasswordCachingEnable();

            if (!isFinishing()) {
                initializeUi(policy);
            }
            // The home page loader starts only after policy arrives, so its result can replace the
            // home page the fetch just set.
            getLoaderManager().initLoader(LOADER_ID, null, mLoaderCallback);
            if (mMessenger == null) {
                mMessenger = new Messenger(new PolicyChangeHandler((WebViewActivity) mActivity));
                setPolicyChangeMessenger(mMessenger);
            }

            sendHomePageInfoAsCustomDimension(homePageInfo);
        });
        // Set here, before execute, so initialise on the first resume skips its own fetch.
        mFetchingPolicies = true;

        // Analytics tag the launch as from the app drawer or from another app, using
        // isLaunchedFromAppDrawer.
        if (isLaunch) {
            TNPSHelper.postEvent(TNPSHelper.TNPSEvents.APP_LAUNCH, Util.isNetworkAvailable(this));
            AnalyticsHelper.sendEvent("WebViewEvents", "AppLaunch",
                    isLaunchedFromAppDrawer() ? "AppDrawer" : "ExternalApp", this);
            isLaunch = false;
        }

        // The application context is passed so the fetch does not depend on this activity
        // instance.
        mOnCreateAsyncTask.execute(citrix.android.app.Activity.getApplicationContext(this));
    }

    /**
     * True only for a MAIN action with the LAUNCHER category; any other intent, such as a VIEW
     * from another app, counts as external. A null category set counts as no launcher category.
     */
    public boolean isLaunchedFromAppDrawer() {
        if (getIntent() == null) {
            return false;
        }

        boolean hasMainAction = Intent.ACTION_MAIN.equals(citrix.android.content.Intent.getAction(getIntent()));
        Set<String> categories = citrix.android.content.Intent.getCategories(getIntent());

        boolean hasLauncherCategory = (categories != null) ? categories.contains(Intent.CATEGORY_LAUNCHER) : false;

        return (hasMainAction && hasLauncherCategory) ? true : false;

    }


    @Override
    protected void ctx_onRestart() {
        super.ctx_onRestart();

        Configuration configuration = citrix.android.app.Activity.getResources(this).getConfiguration();
        handleOrientationChanges(configuration.orientation);
    }

    /**
     * Landscape uses mLinesLandscape suggestion lines and hides the phone action menu; HIDE_ALL
     * hides that menu in either orientation. The suggestion drop-down and the tablet tab strip are
     * resized to the new screen width, and the options menu is rebuilt.
     */
    private void handleOrientationChanges(int orientation) {
        int numLine = mLinesPortrait;
        // ORIENTATION_LANDSCAPE is tested as a bit, so any orientation value containing that bit
        // selects the landscape line count.
        if ((orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
            numLine = mLinesLandscape;
        }

        m_adapter.setMaxLine(numLine);
        sUrlText.setDropDownWidth(Util.getScreenWidth(this));
        setTabBarScrollWidth();

        if (mActionMenu != null) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE || mUiCustomization == IWorxWebPolicy.UiCustomization.HIDE_ALL) {
                mActionMenu.setVisibility(View.GONE);
            } else {
                mActionMenu.setVisibility(View.VISIBLE);
            }
        }

        invalidateOptionsMenu();
    }

    /**
     * Called only from the create-time policy callback. It fills m_address from the home page when
     * no intent address exists, applies the policy's customization and preloaded bookmarks, and
     * loads m_address now if visible or defers it to initialise through mLoadIntentUrl.
     */
    void initializeUi(IWorxWebPolicy policy) {

        // Fallback url could have been set during initial app launch
        if (TextUtils.isEmpty(m_address) && mHomePageInfo != null) {
            // but any text aready typed must take preceedence
            String manualURL = sUrlText.getText().toString();
            // Text the user already typed in the bar wins over the home page URL.
            m_address = (manualURL.isEmpty()) ? mHomePageInfo.getUrl() : manualURL;
        }

        // These two fields must be set before initializeUiCustomizations and before any menu
        // preparation reads them.
        mUiCustomization = policy.getUICustomization();
        mPreloadedBookmarks = policy.getPreloadedBookmarks();
        initializeUiCustomizations();

        sUrlText.requestFocus();

        // An address from an intent also loads here, so the first page of a fresh launch loads
        // after policy has been applied.
        if (!TextUtils.isEmpty(m_address)) {
            // Load now if visible, otherwise defer the load until the activity is resumed.
            if (mVisible) {
                loadAddress(m_address, true);
            } else {
                mLoadIntentUrl = true;
            }
        }
    }

    /**
     * Builds the screen before policy arrives, with SHOW_ALL. On a fresh creation it takes the
     * address from APP_URL or a non-file VIEW intent; after a configuration change those are
     * ignored because the tabs are rebuilt from TabsCache. Then it inflates the layout, wires the
     * action menu and pull-to-refresh, starts the context-menu thread and registers the layout's
     * WebView as the first tab.
     */
    private void initializeUi() {
        Intent intent = getIntent();
        String action = citrix.android.content.Intent.getAction(intent);
        mUiCustomization = IWorxWebPolicy.UiCustomization.SHOW_ALL;

        // The cookie manager must exist before setCookie stores the intent's cookie headers below.
        initCookieManager();
        if (!mIsActivityRecreatedDueToConfigChange && !TextUtils.isEmpty(citrix.android.content.Intent.getStringExtra(intent, APP_URL_INTENT_KEY))) {
            m_address = citrix.android.content.Intent.getStringExtra(intent, APP_URL_INTENT_KEY);

        }

        //process the url received from external application
        if (!mIsActivityRecreatedDueToConfigChange && ((Intent.ACTION_VIEW.equals(action)) || (CUSTOM_INTENT_ACTION_VIEW.equals(action)))) {
            Uri data = citrix.android.content.Intent.getData(intent);
            // file URIs are ignored here; any other URI becomes the address, and its cookie
            // headers are stored for that address before it loads.
            if (data != null && !"file".equals(data.getScheme())) {
                m_address = data.toString();

                ArrayList<String> cookieHeaderList = citrix.android.content.Intent.getStringArrayListExtra(intent, COOKIE_HEADER_ARRAY_INTENT_KEY);


                if (cookieHeaderList != null) {
                    setCookie(cookieHeaderList, m_address);
                }
            }
        }

        // Many callbacks below use mActivity as their context, so it is set before any of them can
        // fire.
        mActivity = this;
        // Depending on DeX mode, different layouts will be inflated (to support improved display on external monitor)
        if (Util.isSamsungDexModeEnabled(this)) {
            // When Util reports desktop mode, the tablet layout is inflated; both layouts give the
            // WebView the same id.
            setContentView(R.layout.webview_tablet);
        } else {
            setContentView(R.layout.webview);
        }

        m_webView = (WebView) findViewById(R.id.tablet_wi_app_store_webview);

        // The action menu exists only in some layouts; a null mActionMenu means back and forward
        // live elsewhere and menus are always shown in the action bar.
        mActionMenu = findViewById(R.id.action_menu);

        if (mActionMenu != null) {
            mTabsMenuButton = (ImageButton) citrix.android.view.View.findViewById(mActionMenu, R.id.tabs_menu_btn);
            mBookmarkMenuButton = (ImageButton) citrix.android.view.View.findViewById(mActionMenu, R.id.bookmark_menu_btn);
            mOverFlowMenuButton = (ImageButton) citrix.android.view.View.findViewById(mActionMenu, R.id.overflow_menu_btn);

            mTabsMenuButton.setOnClickListener(this);
            mBookmarkMenuButton.setOnClickListener(this);
            mOverFlowMenuButton.setOnClickListener(this);

        }

        // Pull-to-refresh exists only in layouts that include it, so every use checks for null.
        mPullToRefresh = (WebViewPullToRefreshLayout) findViewById(R.id.swipe_refresh);

        if (mPullToRefresh != null) {
            mPullToRefresh.setColorSchemeResources(R.color.app_theme_color);
            mPullToRefresh.setOnRefreshListener(this);
        }

        m_bTablet = Util.isTablet(citrix.android.app.Activity.getApplicationContext(this));
        mLinesPortrait = citrix.android.app.Activity.getResources(this).getInteger(
                R.integer.max_suggest_lines_portrait);
        mLinesLandscape = citrix.android.app.Activity.getResources(this).getInteger(
                R.integer.max_suggest_lines_landscape);
        // Starts with the action menu hidden in landscape, matching handleOrientationChanges.
        if (mActionMenu != null && citrix.android.app.Activity.getResources(this).getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActionMenu.setVisibility(View.GONE);
        }

        // initUI creates the address bar and refresh button that newTab and updateRefreshButton
        // use, so it must run before newTab.
        initUI();


        // The context-menu thread starts here and is quit in ctx_onDestroy and ctx_finish.
        m_ContextMenuHandler = new HandlerThread(this);
        m_ContextMenuHandler.start();

        // create true adopts the WebView already in the layout as the first tab instead of
        // inflating another.
        newTab(true);

        progressHorizontal = (ProgressBar) findViewById(R.id.progress_horizontal);
        // The progress bar is looked up after newTab because updateProgress and addTab use it only
        // later.
        progressHorizontal.setProgressDrawable(ResourcesCompat.getDrawable(citrix.android.app.Activity.getResources(this), R.drawable.progress_background, citrix.android.app.Activity.getTheme(this)));

        setTabBarScrollWidth();

        // Applies SHOW_ALL to the fresh views; initializeUi(policy) runs this again with the real
        // policy.
        initializeUiCustomizations();


    }

    /**
     * Maps mUiCustomization onto the views: HIDE_ALL hides the action bar, tab strip, action menu
     * and top buttons; HIDE_ADDRESS also hides the address bar; READ_ONLY_ADDRESS_BAR disables it.
     * Runs at creation, after each policy fetch and from PolicyChangeHandler, then reports the
     * value as an analytics user property.
     */
    void initializeUiCustomizations() {
        // For the Home screen layout flags will be used to inform which blocks are enabled/disabled
        boolean enableTopButtons = IWorxWebPolicy.UiCustomization.HIDE_ALL != mUiCustomization;
        m_refreshButton.setVisibility(enableTopButtons ? View.VISIBLE : View.GONE);
        if (m_back != null) {
            m_back.setVisibility(enableTopButtons ? View.VISIBLE : View.GONE);
        }
        if (m_forward != null) {
            m_forward.setVisibility(enableTopButtons ? View.VISIBLE : View.GONE);
        }
        invalidateOptionsMenu();
        boolean enableUrlBar = IWorxWebPolicy.UiCustomization.HIDE_ALL != mUiCustomization && IWorxWebPolicy.UiCustomization.HIDE_ADDRESS != mUiCustomization;
        sUrlText.setVisibility(enableUrlBar ? View.VISIBLE : View.GONE);
        // READ_ONLY_ADDRESS_BAR keeps the bar visible but not editable; every other value leaves
        // it enabled.
        sUrlText.setEnabled((IWorxWebPolicy.UiCustomization.READ_ONLY_ADDRESS_BAR != mUiCustomization));
        View tabLayout = findViewById(R.id.tab_container);
        if (IWorxWebPolicy.UiCustomization.HIDE_ALL == mUiCustomization) {
            // Hiding the action bar also hides the address bar, since the bar is its custom view.
            getSupportActionBar().hide();
            if (tabLayout != null) {
                tabLayout.setVisibility(View.GONE);
            }
            if (mActionMenu != null) {
                mActionMenu.setVisibility(View.GONE);
            }
        } else {
            getSupportActionBar().show();
            if (tabLayout != null) {
                tabLayout.setVisibility(View.VISIBLE);
            }
            if (mActionMenu != null) {
                mActionMenu.setVisibility(View.VISIBLE);
            }
        }
        AnalyticsHelper.sendUserProperty(this, "UiCustomizations",
                AnalyticsHelper.getUICustomization(mUiCustomization));
    }

    /**
     * Id of the tab shown now; it equals the id newTab gives the WebView and the TabsCache index.
     * Static and written only through synchronized setCurrentTabIndex.
     */
    private static int mCurrentTabIndex = 0;

    /**
     * Cookies are accepted globally; third-party cookies are enabled per WebView in setupWebView.
     */
    private void initCookieManager() {
        mCookieManager = CookieManager.getInstance();
        mCookieManager.setAcceptCookie(true);
    }

    /**
     * On tablets, sizes the tab scroller to the screen width minus the add-tab icon and twice the
     * button padding. With a 1600 px screen, a 48 px icon and 8 px padding the scroller gets 1600
     * - 48 - 16 = 1536 px.
     */
    private void setTabBarScrollWidth() {
        if (m_bTablet) {
            HorizontalScrollView tabScroller = (HorizontalScrollView) findViewById(R.id.tab_scroller);
            if (tabScroller != null) {
                // Calculate the density-indepedent width by abstracting from total screen width
                // the width of the 'ADD TAB' button as well as the padding around it
                int addTabButtonWidth = citrix.android.app.Activity.getResources(this).getDrawable(R.drawable.ico_plus_white_svg).getIntrinsicWidth();
                float paddingWidth = 2 * citrix.android.app.Activity.getResources(this).getDimension(R.dimen.button_pad);
                float tabBarWidth = (float) Util.getScreenWidth(this) - addTabButtonWidth - paddingWidth;
                // COMPLEX_UNIT_PX returns the value unchanged, so this only truncates the float
                // width to whole pixels.
                int ProgressHorizontalWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, tabBarWidth, citrix.android.app.Activity.getResources(this).getDisplayMetrics());
                FrameLayout.LayoutParams tabParam = new FrameLayout.LayoutParams(ProgressHorizontalWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                tabScroller.setLayoutParams(tabParam);
            }
        }
    }

    @Override
    public void ctx_onPause() {
        Log.d(TAG, "onPause");
        WebChromeClient client = ((BaseWebView)m_webView).getWebChromeClientInstance();
        if (client instanceof CtxWebChromeClient) {
            CtxWebChromeClient ctxWebChromeClient = (CtxWebChromeClient) client;
            if (ctxWebChromeClient.getcustomView() != null)
                ctxWebChromeClient.hideCustomView();
        }
        final TabsCache tabsCache = TabsCache.instance();
        tabsCache.pauseWebView();

        mVisible = false;

        super.ctx_onPause();
        // clear rather than dispose keeps the container usable, so later syncCookieManager calls
        // can still add to it.
        if (!mDisposable.isDisposed()) {
            mDisposable.clear();
        }
        RatingTriggerManager.getInstance().removeTriggerObserver();
    }

    @Override
    public void ctx_onResume() {
        super.ctx_onResume();

        // first check if we need to show the Legal Compliance Dialog
        if (BaiduStoreHelper.shouldShowLegalComplianceDialog(this) && !getInTestMode()) {
            BaiduStoreHelper.showLegalComplianceDialog(this, getSupportFragmentManager(), () -> {
                initialise();
                return null;
            });
        } else {
            initialise();
        }
    }

    /**
     * Resumes the tab WebViews, refreshes the bookmark star, re-arms cleanup and restarts rating
     * triggers. Under mLock it starts a resume-time policy fetch only for MDM accounts whose
     * policy is dirty and when no fetch is running; otherwise it registers for MDX live changes. A
     * deferred address is loaded here, just before mVisible becomes true.
     */
    private void initialise() {

        final TabsCache tabsCache = TabsCache.instance();
        tabsCache.resumeWebView();
        // force makes a new lookup even for the same address, so a bookmark added or removed on
        // another screen is reflected.
        updateTextActionIcon(getUrlText(), true);

        // Re-arms cleanup so ctx_finish or ctx_onDestroy after this resume tears the tabs down
        // again.
        m_bCleanupDone = false;

        RatingTriggerManager.getInstance().addTriggerObserver(this, Util.isNetworkAvailable(this));

        // Refetch the app level policies if they have changed
        synchronized (mLock) {
            if (!mFetchingPolicies
                    && mAccountType == AccountInfo.ACCOUNT_TYPE.MDM
                    && PolicyManager.getInstance().isPolicyDirty()) {
                // Set inside the lock so a second resume cannot start another fetch before this
                // one finishes.
                mFetchingPolicies = true;

                // Resume-time callback: refreshes account type, home page and password caching,
                // and reapplies UI customization under mLock, the same lock PolicyChangeHandler
                // takes, so the two never run initializeUiCustomizations at once.
                mOnResumeAsyncTask = new PolicyFetchTask((policy, homePageInfo) -> {
                    mFetchingPolicies = false;
                    mAccountType = policy.getAccountType();
                    mHomePageInfo = homePageInfo;
                    mPasswordCachingEnabled = policy.getPasswordCachingEnable();
                    if (!isFinishing()) {
                        synchronized (mLock) {
                            mUiCustomization = policy.getUICustomization();
                            initializeUiCustomizations();

                        }
                    }
                    // Registration happens after the fetch too, in case the account type it
                    // returned is MDX.
                    registerForMDXPolicyChanges();

                    sendHomePageInfoAsCustomDimension(homePageInfo);
                });
                mOnResumeAsyncTask.execute(citrix.android.app.Activity.getApplicationContext(this));

            } else {
                registerForMDXPolicyChanges();
            }
        }

        // Loads the address that initializeUi(policy) deferred while the activity was not visible.
        if (mLoadIntentUrl) {
            loadAddress(m_address, true);
            mLoadIntentUrl = false;
        }

        mVisible = true;

        // If the address bar has focus, keep the keyboard open.
        if (sUrlText.hasFocus()) {
            // Keeps the keyboard up when the bar already has focus; an empty bar gets focus
            // instead.
            m_InputMethodManager.showSoftInput(sUrlText, 0);
        } else if (TextUtils.isEmpty(sUrlText.getText().toString())) {
            // Focus should be on address bar
            sUrlText.requestFocus();
        }
        AnalyticsHelper.toggleGAEventsFlag(this);

    }

    /**
     * Creates and registers the messenger only for MDX accounts and only once; one already made by
     * the create-time callback blocks a second.
     */
    private void registerForMDXPolicyChanges() {
        if (mAccountType == AccountInfo.ACCOUNT_TYPE.MDX && mMessenger == null) {
            mMessenger = new Messenger(new PolicyChangeHandler((WebViewActivity) mActivity));
            setPolicyChangeMessenger(mMessenger);
        }
    }

    /**
     * Registers the messenger for four named policies, and only for MDX accounts; ctx_onDestroy
     * and ctx_finish call it with null for the same names.
     */
    private void setPolicyChangeMessenger(Messenger messenger) {
        if (mAccountType == AccountInfo.ACCOUNT_TYPE.MDX) {
            MDXPolicies.setPolicyChangeMessenger(mActivity, "WorxWebPreloadBookmarks", messenger);
            MDXPolicies.setPolicyChangeMessenger(citrix.android.app.Activity.getApplicationContext(mActivity), "WorxWebUICustomization", messenger);
            MDXPolicies.setPolicyChangeMessenger(citrix.android.app.Activity.getApplicationContext(mActivity), "WorxWebURLRestrictions", messenger);
            MDXPolicies.setPolicyChangeMessenger(citrix.android.app.Activity.getApplicationContext(mActivity), "WorxWebEnableWebPasswordCaching", messenger);
        }
    }

    /**
     * Dumps coverage data through reflection into coverage.ec, under the app's external files
     * directory on Android R and later or external storage before that. Any failure, including the
     * runtime class being absent, is caught and logged with the cause's message when there is one.
     */
    public void generateCodeCoverage() {
        try {

            if (citrix.android.app.Activity.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionHelper.CODE_COVERAGE_ACCESS_WRITE_EXTENAL_STORAGE_REQUEST_CODE);
            }


            String path = Util.isAndroidROrAbove() ?
                    citrix.android.app.Activity.getExternalFilesDir(this, null).getPath() :
                    //for Android versions previous to R(30)
                    //noinspection deprecation
                    Environment.getExternalStorageDirectory().getPath();

            // The coverage file path is built from the chosen directory plus a fixed file name.
            File coverageFile = new File(path + File.separator + "coverage.ec");

            Class<?> emmaRTClass = Class.forName("com.vladium.emma.rt.RT");
            Method dumpCoverageMethod = emmaRTClass.getMethod("dumpCoverageData",
                    coverageFile.getClass(), boolean.class, boolean.class);

            // The target is null because the reflected method is static.
            dumpCoverageMethod.invoke(null, coverageFile, true, false);
            Log.d("LOG_TAG", "Coverage file path=>" + coverageFile.getAbsolutePath());
        } catch (Exception e) {
            Log.d("Error", "" + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
        }
    }

    /**
     * Only logs; no tabs are closed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "OS is running on Low Memory close tabs");
    }

    @Override
    public void ctx_onDestroy() {
        Log.d(TAG, "onDestroy");
        // The context-menu thread belongs to this instance; the next instance starts its own in
        // initializeUi.
        m_ContextMenuHandler.quit();

        if (!isChangingConfigurations()) {
            cleanup();
            if (!getBrowserApplication().isCookieEnabled()) {
                Cleanup.clearCookies();
            }
        } else {
            citrix.android.view.ViewGroup.removeView(m_viewGroup, m_webView);
            citrix.android.view.ViewGroup.removeAllViews(m_viewGroup);
            //Since we are destroying the view hideTunnelProgressDialog should be called here to prevent window leaks
            //This will have no effect if the tunnel dialog is not being displayed.
            //No cleanup is done here as we will recreate all of this in onWindowsFocusChanged()
            ((BaseWebView) m_webView).hideTunnelProgressDialog();
            // Tab strip entries are rebuilt by newTab while the new instance recreates its tabs.
            TabBarTablet.removeAll();
            setIsActivityRecreatedDueToConfigChange(true);

        }

        // If there is any outstanding async task then cancel.
        if (mOnCreateAsyncTask != null && !mOnCreateAsyncTask.isCancelled()) {
            // cancel(true) also interrupts a fetch still in its background step.
            mOnCreateAsyncTask.cancel(true);
        }

        if (mOnResumeAsyncTask != null && !mOnResumeAsyncTask.isCancelled()) {
            mOnResumeAsyncTask.cancel(true);
        }

        // A go-to-settings dialog still showing is released with this activity.
        if (PermissionHelper.isShowingGoToSettingsDialog()) {
            // The go-to-settings dialog is tied to this activity's window, so it is dismissed
            // here.
            PermissionHelper.sSettingsAlertDialog.dismiss();
        }

        // Clear existing policy callbacks.
        setPolicyChangeMessenger(null);
        super.ctx_onDestroy();
    }


    @Override
    public void ctx_finish() {
        Log.d(TAG, "finish");
        m_ContextMenuHandler.quit();
        cleanup();
        setPolicyChangeMessenger(null);
        super.ctx_finish();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (mIsActivityRecreatedDueToConfigChange) {
                recreateAndUpdateCachedWebViews();
                m_Handler.postDelayed(() -> {
                    if (sUrlText.getText().toString().isEmpty()) {
                        // Focus should be on address bar
                        sUrlText.requestFocus();
                        m_InputMethodManager.showSoftInput(sUrlText, 0);
                    }
                }, 100);

                // Cleared only after the rebuild, because newTab reads the flag to reuse existing
                // tab ids.
                setIsActivityRecreatedDueToConfigChange(false);
            }

            if (mAllowNotificationsDialog != null && !mAllowNotificationsDialog.isShowing()) {
                showDarkModeIntroDialog();
            }
        }


    }

    /**
     * The new layout's WebView replaces the current tab's cache entry. Each other cached WebView,
     * in TabsCache's sorted order, gets a fresh WebView with the same id, the same settings,
     * scroll position and URL, which then replaces the old entry. With tabs 0, 1 and 2 and tab 1
     * current, tab 1 keeps the layout's view and tabs 0 and 2 are rebuilt.
     */
    private void recreateAndUpdateCachedWebViews() {
        // Set the value of the webview that has been replaced
        final TabsCache tabsCache = TabsCache.instance();
        tabsCache.replaceWebView(mCurrentTabIndex, m_webView);

        // Saved because the loop below moves mCurrentTabIndex through the other tabs.
        mSavedCurrentTabIndex = mCurrentTabIndex;

        // Update webviews in the cache now
        for (WebView cachedWebView : tabsCache.getSortedCachedWebViews()) {
            // The current tab was already replaced above.
            if (cachedWebView.getId() == mSavedCurrentTabIndex) {
                continue;
            }

            // newTab gives the new WebView the id in mCurrentTabIndex and, since the recreation
            // flag is set, does not ask TabsCache for a new index.
            setCurrentTabIndex(cachedWebView.getId());

            newTab(false);
            setupWebView();

            String url = cachedWebView.getUrl();
            if (url != null && !url.isEmpty()) {
                // The scroll offset is copied before loading, so the rebuilt tab starts near where
                // the old one was.
                m_webView.setScrollY(cachedWebView.getScrollY());
                citrix.android.webkit.WebView.loadUrl(m_webView, url);
            }

            // replace old webview that is being using during the update
            tabsCache.replaceWebView(mCurrentTabIndex, m_webView);
            updateTabBackground(mCurrentTabIndex, false);
        }

        // Reset the original value
        setCurrentTabIndex(mSavedCurrentTabIndex);
        mSavedCurrentTabIndex = 0;

        // pause true detaches the last rebuilt WebView from the screen and inserts the current
        // tab's WebView at its position.
        restoreTab(mCurrentTabIndex, true, -1);
        updateTabBackground(mCurrentTabIndex, true);
        updateProgress();
    }

    /**
     * Configures the layout's first WebView, installs the address bar, creates the suggestion
     * adapter and wires the address bar, refresh button and the back and forward buttons.
     */
    private void initUI() {
        setupWebView();

        // drawActionBarTitle assigns sUrlText, which everything below in this method uses.
        drawActionBarTitle();
        m_FaviconSize = Bookmark.getFaviconSize(this);


        m_InputMethodManager = (InputMethodManager) citrix.android.app.Activity.getSystemService(this, INPUT_METHOD_SERVICE);

        // The adapter starts with the line count for the current orientation; the last argument is
        // the larger of the two line limits.
        m_adapter = new AutoSuggestAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, null, getShowLines(), Math.max(mLinesLandscape, mLinesPortrait));
        sUrlText.setAdapter(m_adapter);
        sUrlText.setDropDownWidth(Util.getScreenWidth(this));

        // Stops the current load and loads the picked suggestion with saveAddress false, so it is
        // not added to the suggestion list again.
        sUrlText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                m_webView.stopLoading();

                if (parent != null) {
                    m_address = (String) parent.getItemAtPosition(position);

                    loadAddress(m_address, false);
                    AnalyticsHelper.sendEvent("URLCategory", "AutoSuggestedURLUsed", null, view.getContext());
                }

            }
        });


        // Installs the app's own copy controls on the address bar.
        AutoCompleteTextViewUtils.setCustomCopyTextControls(sUrlText, this);

        // While the bar has focus, the action icon becomes a clear button. Losing focus hides the
        // keyboard, the icon and the suggestions; updateTextActionIcon later turns the icon back
        // into the bookmark star.
        sUrlText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    sTextActionIcon.setImageResource(R.drawable.ico_close_svg);
                    sTextActionIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sUrlText.setText("");
                        }
                    });
                    sTextActionIcon.setVisibility(View.VISIBLE);
                } else {
                    m_InputMethodManager.hideSoftInputFromWindow(sUrlText.getWindowToken(), 0);
                    sTextActionIcon.setVisibility(View.GONE);
                    sUrlText.dismissDropDown();
                }
            }
        });
        // Enter stops the current load and loads the trimmed bar text, saving it as a suggestion;
        // an empty bar consumes the key without loading, and other keys pass through.
        sUrlText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {

                    m_webView.stopLoading();
                    // call loadAddress
                    m_address = sUrlText.getText().toString().trim();
                    if (m_address.length() > 0) {
                        loadAddress(m_address, true);
                        AnalyticsHelper.sendEvent("WebViewEvents", "GoOrEnterPressedFromAddressBar", null, citrix.android.app.Activity.getApplicationContext(WebViewActivity.this));
                        AnalyticsHelper.sendUrlGaEvent(m_address, citrix.android.content.Context.getApplicationContext(v.getContext()));

                    }
                    return true;
                }
                return false;
            }
        });
        sUrlText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // When the tab shows a blocked page and the bar has just been emptied, the menu is
            // rebuilt, because canSetHomePage depends on both the page and the bar.
            @Override
            public void afterTextChanged(Editable editable) {
                if (UrlRestriction.isBlockedPage(m_webView.getUrl()) && TextUtils.isEmpty(getUrlText())) {
                    invalidateOptionsMenu();
                }
            }
        });

        m_refreshButton = (ImageButton) findViewById(R.id.refresh);

        if (m_refreshButton != null) {
            // The button starts in the REFRESH state.
            m_refreshButton.setId(REFRESH);
            m_refreshButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clicks do nothing while the tab has no URL.
                    if (m_webView.getUrl() != null && !m_webView.getUrl().isEmpty()) {

                        // The view id is the state: REFRESH reloads and turns the button into
                        // STOP, and STOP stops the load and turns it back into REFRESH.
                        if (v.getId() == REFRESH) {
                            citrix.android.webkit.WebView.reload(m_webView);
                            ((ImageButton) v).setImageResource(R.drawable.cancel);
                            v.setId(STOP);
                            AnalyticsHelper.sendEvent("WebViewEvents", "Refresh", null, v.getContext());
                        } else {
                            UserAlert.showToast(mActivity, R.string.stopping);
                            m_webView.stopLoading();
                            ((ImageButton) v).setImageResource(R.drawable.reload);
                            ((ImageButton) v).setEnabled(true);
                            v.setId(REFRESH);
                            AnalyticsHelper.sendEvent("WebViewEvents", "Cancel", null, v.getContext());
                        }
                    }
                }
            });

        }

        // Back and forward buttons exist in the tablet layout and in layouts with the action menu;
        // they share buttonClick with the popup buttons.
        if (m_bTablet || mActionMenu != null) {
            m_back = (ImageButton) findViewById(R.id.back);
            m_forward = (ImageButton) findViewById(R.id.forward);
            m_back.setOnClickListener(this);
            m_forward.setOnClickListener(this);

        }

    }

    /**
     * Inflates the address bar view and sets it as the action bar's custom view; resetFindView
     * puts this same view back after find-in-page. sUrlText and sTextActionIcon are reassigned
     * here, so the static references follow the newest view.
     */
    public void drawActionBarTitle() {
        LayoutInflater inflator = getLayoutInflater();
        if (Util.isSamsungDexModeEnabled(this)) {
            mUrlActionBarView = inflator.inflate(R.layout.actionbar_tablet, null);
        } else {
            mUrlActionBarView = inflator.inflate(R.layout.actionbar, null);
        }

        sUrlText = ((AutoCompleteTextView) citrix.android.view.View.findViewById(mUrlActionBarView, R.id.urlEditText));
        sTextActionIcon = (ImageButton) citrix.android.view.View.findViewById(mUrlActionBarView, R.id.urlActionHolder);

        final LinearLayout.LayoutParams layoutParams = new
                LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 16);

        // A 5 dp margin converted to pixels by screen density, for example 10 px at density 2.0.
        layoutParams.topMargin = layoutParams.bottomMargin = ((int) (5 * citrix.android.app.Activity.getResources(this).getDisplayMetrics().density));
        sUrlText.setLayoutParams(layoutParams);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setCustomView(mUrlActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER | Gravity.START));

        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.app_actionbar_background_color)));
        WebViewCommon.setInsetsForParentToolBar(mUrlActionBarView);
    }

    /**
     * Portrait uses mLinesPortrait; any other orientation uses mLinesLandscape.
     */
    private int getShowLines() {
        return citrix.android.app.Activity.getResources(this).getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? mLinesPortrait
                : mLinesLandscape;
    }

    private void setBrowserApplication(MobileBrowserApplication appContext) {
        WebViewActivity.m_BrowserApplication = appContext;
    }

    @Override
    public void onClick(View v) {
        buttonClick(v);

    }

    /**
     * Dispatches clicks on the action menu, navigation and tablet add-tab buttons by view id. Back
     * and forward clear the lock icon first, switch to no-cache when the target history entry is
     * dirty, and close the find bar if it is open.
     */
    public void buttonClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                if (m_webView.canGoBack()) {
                    setFaviconAndLock(null, false);
                    setNoLoadCacheIfRequired(false);
                    m_webView.goBack();
                    if (mFindDialogVisible) {
                        resetFindView();
                    }
                }
                AnalyticsHelper.sendEvent("WebViewEvents", "BackPressed", null, this);
                break;

            case R.id.forward:
                if (m_webView.canGoForward()) {
                    setFaviconAndLock(null, false);
                    setNoLoadCacheIfRequired(true);
                    m_webView.goForward();
                    if (mFindDialogVisible) {
                        resetFindView();
                    }
                }
                AnalyticsHelper.sendEvent("WebViewEvents", "ForwardPressed", null, this);
                break;


            // Each popup menu is created once and reused. Every show removes the default-group
            // items and inflates them again, so items that prepare methods removed on an earlier
            // show come back and are checked afresh.
            case R.id.bookmark_menu_btn:
                if (mMenuBookmarksContainer == null) {
                    mMenuBookmarksContainer = new PopupMenu(mActivity, v);
                    mMenuBookmarksContainer.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            handleMenuItemClick(item.getItemId());
                            return true;
                        }
                    });
                    // Icons are forced on for the bookmarks popup only, once at creation.
                    showMenuIcon(mMenuBookmarksContainer);
                }
                mMenuBookmarksContainer.getMenu().removeGroup(Menu.NONE);
                mMenuBookmarksContainer.getMenuInflater().inflate(R.menu.bookmarks_container_menu, mMenuBookmarksContainer.getMenu());
                prepareBookmarkActionMenu(mMenuBookmarksContainer.getMenu());
                mMenuBookmarksContainer.show();
                break;
            case R.id.overflow_menu_btn:
                if (mMenuOverflow == null) {
                    mMenuOverflow = new PopupMenu(mActivity, v);
                    // The Force Dark item is toggled first; handleMenuItemClick then returns false
                    // for it, and that result is ignored.
                    mMenuOverflow.setOnMenuItemClickListener(item -> {
                        if (item.getItemId() == R.id.menuItemForceDark) {
                            handleForceDarkMenuItemClick(item);
                        }
                        handleMenuItemClick(item.getItemId());
                        return true;
                    });
                }
                mMenuOverflow.getMenu().removeGroup(Menu.NONE);
                mMenuOverflow.getMenuInflater().inflate(R.menu.overflow_menu_webviewactivity, mMenuOverflow.getMenu());
                prepareOverflowActionMenu(mMenuOverflow.getMenu());
                mMenuOverflow.show();
                break;
            // Saves the bar text on the current tab before adding an empty tab that shows the
            // keyboard.
            case R.id.tablet_addtab:
                if (mFindDialogVisible) {
                    resetFindView();
                }
                saveUrl();

                addTab("", true);
                break;

            // Opens the phone tabs screen; its result is handled in ctx_onActivityResult under
            // TABACTIVITY_RESULTCODE.
            case R.id.tabs_menu_btn:

                AnalyticsHelper.sendEvent("WebViewEvents", "TabsButtonPressed", null, this);
                Intent intent = citrix.android.content.Intent.createObject(citrix.android.app.Activity.getApplicationContext(this), TabsPhone.class);
                citrix.android.app.Activity.startActivityForResult(this, intent, TABACTIVITY_RESULTCODE);
                break;

            default:
                Log.d(TAG, "Unknown button clicked");
        }
    }

    /**
     * On Android Q or later, flips the item's checked state, stores it in the application and
     * applies it to the current tab's settings. Other tabs pick up the stored value in restoreTab
     * or setupWebView.
     */
    private void handleForceDarkMenuItemClick(MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.menuItemForceDark) {
            if (Util.isAndroidQOrLater()) {

                // toggle force dark node
                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                    getBrowserApplication().setForceDarkEnabled(false);
                    Util.applyForceDark(this, m_webView.getSettings(), false);
                } else {
                    menuItem.setChecked(true);
                    getBrowserApplication().setForceDarkEnabled(true);
                    Util.applyForceDark(this, m_webView.getSettings(), true);
                }
            }
        }
    }

    /**
     * Bookmarks is removed only under HIDE_ALL with no preloaded bookmarks, Launch Home is removed
     * when no home page URL exists, and Offline Pages is hidden when that feature is off.
     */
    private void prepareBookmarkActionMenu(Menu menu) {

        if (menu != null) {
            MenuItem menuItemBookmark = menu.findItem(R.id.menuItemBookmarks);
            if (menuItemBookmark != null && (mUiCustomization == IWorxWebPolicy.UiCustomization.HIDE_ALL && TextUtils.isEmpty(mPreloadedBookmarks))) {
                // If their are no bookmarks to display, then remove the menu item.
                menu.removeItem(R.id.menuItemBookmarks);
            }

            MenuItem menuItemLaunchHomePage = menu.findItem(R.id.menuItemLaunchHomePage);
            if (menuItemLaunchHomePage != null) {
                if (mHomePageInfo == null || TextUtils.isEmpty(mHomePageInfo.getUrl())) {
                    // If no home page is set, then remove the menu item.
                    menu.removeItem(R.id.menuItemLaunchHomePage);
                }
            }


            MenuItem menuItemOfflinePages = menu.findItem(R.id.menuItemOfflinePages);

            if (menuItemOfflinePages != null && !getBrowserApplication().isOfflinePageEnabled()) {
                menuItemOfflinePages.setVisible(false);
            }
        }


    }

    /**
     * Same rules as onPrepareOptionsMenu, applied to the overflow popup: Set Homepage is removed
     * under HIDE_ALL or when policy sets the home page and disabled when canSetHomePage is false;
     * Save Offline follows the feature flag and canSaveOfflinePage; Find follows canFindOnPage.
     */
    private void prepareOverflowActionMenu(Menu menu) {

        if (menu != null) {

            MenuItem menuItemSetHome = menu.findItem(R.id.menuItemSetHomepage);
            if (menuItemSetHome != null) {
                if (mUiCustomization != IWorxWebPolicy.UiCustomization.HIDE_ALL) {
                    // A home page set by policy cannot be changed, so the item is removed rather
                    // than disabled.
                    if (mHomePageInfo != null && mHomePageInfo.isSetByPolicy()) {
                        // If the home page is set by the admin, then remove it from the menu.
                        menu.removeItem(R.id.menuItemSetHomepage);
                    } else if (!canSetHomePage()) {
                        menuItemSetHome.setEnabled(false);

                    }
                } else {
                    // Remove the menu item if the UI customization is set to HIDE_ALL
                    menu.removeItem(R.id.menuItemSetHomepage);
                }
            }

            MenuItem offlinePageSave = menu.findItem(R.id.menuItemMarkOfflinePage);
            if (offlinePageSave != null) {

                if (!getBrowserApplication().isOfflinePageEnabled()) {
                    offlinePageSave.setVisible(false);
                }
                if (!canSaveOfflinePage()) {
                    offlinePageSave.setEnabled(false);

                }
            }

            MenuItem menuItemFind = menu.findItem(R.id.menuItemFind);
            if (menuItemFind != null) {
                if (canFindOnPage()) {
                    menuItemFind.setEnabled(true);
                    menuItemFind.setVisible(true);
                } else {
                    menuItemFind.setEnabled(false);
                    menuItemFind.setVisible(false);
                }
            }

            MenuItem desktopSiteMenuItem = menu.findItem(R.id.menuItemDesktopSite);
            if (desktopSiteMenuItem != null) {
                // The title names the mode the tab would switch to: a mobile tab offers the
                // desktop site and the other way round.
                if (TabsCache.instance().isMobileSiteLoadedInTab(m_webView)) {
                    desktopSiteMenuItem.setTitle(R.string.view_desktop_site);
                } else {
                    desktopSiteMenuItem.setTitle(R.string.view_mobile_site);
                }
            }
            prepareForceDarkMenuItem(menu.findItem(R.id.menuItemForceDark));
        }

    }

    /**
     * Shown, enabled and checked from the stored setting only on Android Q or later with the dark
     * theme active; otherwise hidden and disabled.
     */
    private void prepareForceDarkMenuItem(MenuItem menuItem) {
        // Visibility/enabled state of menu item should be based on the Android version and current app theme
        if (menuItem != null) {
            if (Util.isAndroidQOrLater() && Util.isDarkThemeActive(mActivity)) {
                menuItem.setVisible(true);
                menuItem.setEnabled(true);
                // keep track of Force Dark enabled node
                menuItem.setChecked(getBrowserApplication().getForceDarkEnabled());
            } else {
                menuItem.setVisible(false);
                menuItem.setEnabled(false);
            }
        }
    }

    /**
     * Reaches PopupMenu's private popup helper through reflection and calls its
     * setForceShowIcon(true). Any failure is only logged, and the menu then shows without icons.
     */
    private void showMenuIcon(PopupMenu popupMenu) {
        try {
            Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            Object menuPopupHelper = mPopup.get(popupMenu);
            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                    .getClass().getName());
            Method setForceIcons = classPopupHelper.getMethod(
                    "setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

    }

    /**
     * Stores the bar text on the tab only when the tab has no URL or shows an archived page;
     * restoreUrl shows that saved text again when the tab comes back.
     */
    private void saveUrl() {
        // Save the address to be recalled later if it is not a blank page
        if (TextUtils.isEmpty(m_webView.getUrl()) || ((BaseWebView)m_webView).isLoadingArchivedPage()) {
            ((BaseWebView)m_webView).saveUrl(sUrlText.getText().toString());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleOrientationChanges(newConfig.orientation);

    }


    @Override
    public boolean ctx_onCreateOptionsMenu(Menu menu) {
        if (IWorxWebPolicy.UiCustomization.HIDE_ALL != mUiCustomization) {

            MenuInflater menuInflater = getMenuInflater();
            int menuResource;
            // Samsung DeX mode
            if (Util.isSamsungDexModeEnabled(this)) {
                // use the tablet-specific menu layout
                menuResource = R.menu.webviewactivitymenu_tablet;
            } else {
                menuResource = R.menu.webviewactivitymenu;
            }
            menuInflater.inflate(menuResource, menu);
            menuInflater.inflate(R.menu.bookmarks_container_menu, menu.findItem(R.id.menuItemBookmarksContainer).getSubMenu());
            menuInflater.inflate(R.menu.overflow_menu_webviewactivity, menu.findItem(R.id.menuItemActionsContainer).getSubMenu());

        }
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menuItemForward);
        if (menuItem != null) {
            if (!m_webView.canGoForward()) {
                menuItem.setEnabled(false);
                menuItem.setIcon(R.drawable.ico_arrow_right_disabled_svg);
            } else {
                menuItem.setEnabled(true);
                menuItem.setIcon(R.drawable.forward);
            }
        }

        MenuItem menuItemBack = menu.findItem(R.id.menuItemBack);
        if (menuItemBack != null) {

            // Under HIDE_ALL the back item is removed entirely rather than disabled.
            if (mUiCustomization == IWorxWebPolicy.UiCustomization.HIDE_ALL) {
                menu.removeItem(R.id.menuItemBack);
            } else if (!m_webView.canGoBack()) {
                menuItemBack.setEnabled(false);
                menuItemBack.setIcon(R.drawable.ico_arrow_left_disabled_svg);
            } else {
                menuItemBack.setEnabled(true);
                menuItemBack.setIcon(R.drawable.ico_arrow_left_svg);
            }
        }

        MenuItem actionMenu = menu.findItem(R.id.menuItemActionsContainer);
        SubMenu actionSubMenu = null;
        if (actionMenu != null) {
            actionSubMenu = actionMenu.getSubMenu();
        }

        if (actionSubMenu != null) {

            MenuItem menuItemBookmark = actionSubMenu.findItem(R.id.menuItemBookmarks);
            if (menuItemBookmark != null && (mUiCustomization == IWorxWebPolicy.UiCustomization.HIDE_ALL && TextUtils.isEmpty(mPreloadedBookmarks))) {
                // If their are no bookmarks to display, then remove the menu item.
                actionSubMenu.removeItem(R.id.menuItemBookmarks);
            }

            MenuItem menuItemSetHome = actionSubMenu.findItem(R.id.menuItemSetHomepage);
            if (menuItemSetHome != null) {
                if (mUiCustomization != IWorxWebPolicy.UiCustomization.HIDE_ALL) {
                    if (mHomePageInfo != null && mHomePageInfo.isSetByPolicy()) {
                        // If the home page is set by the admin, then remove it from the menu.
                        actionSubMenu.removeItem(R.id.menuItemSetHomepage);
                    } else if (!canSetHomePage()) {
                        menuItemSetHome.setEnabled(false);
                    }
                } else {
                    actionSubMenu.removeItem(R.id.menuItemSetHomepage);
                }
            }

            //When Save Offline Page lands on traditional action menu or overflow menu it's in both places
            MenuItem offlinePageSave = actionSubMenu.findItem(R.id.menuItemMarkOfflinePage);
            if (offlinePageSave != null) {
                if (!getBrowserApplication().isOfflinePageEnabled()) {
                    offlinePageSave.setVisible(false);
                }

                if (!canSaveOfflinePage()) {
                    offlinePageSave.setEnabled(false);
                }
            }

            prepareForceDarkMenuItem(actionSubMenu.findItem(R.id.menuItemForceDark));
        }

        MenuItem bookmarksContainer = menu.findItem(R.id.menuItemBookmarksContainer);
        SubMenu bookmarksContainerMenu = null;

        if (bookmarksContainer != null) {
            bookmarksContainerMenu = bookmarksContainer.getSubMenu();
        }

        if (bookmarksContainerMenu != null) {
            MenuItem menuItemLaunchHomePage = bookmarksContainerMenu.findItem(R.id.menuItemLaunchHomePage);
            if (menuItemLaunchHomePage != null) {
                if (mHomePageInfo == null || TextUtils.isEmpty(mHomePageInfo.getUrl())) {
                    // If no home page is set, then remove the menu item.
                    bookmarksContainerMenu.removeItem(R.id.menuItemLaunchHomePage);
                }
            }

            MenuItem menuItemOfflinePages = menu.findItem(R.id.menuItemOfflinePages);
            if (menuItemOfflinePages != null && !getBrowserApplication().isOfflinePageEnabled()) {
                menuItemOfflinePages.setVisible(false);
            }

        }

        MenuItem menuItemFind = menu.findItem(R.id.menuItemFind);
        if (menuItemFind != null) {
            if (canFindOnPage()) {
                menuItemFind.setEnabled(true);
                menuItemFind.setVisible(true);
            } else {
                menuItemFind.setEnabled(false);
                menuItemFind.setVisible(false);
            }
        }

        MenuItem desktopSiteMenuItem = menu.findItem(R.id.menuItemDesktopSite);
        if (desktopSiteMenuItem != null) {
            if (TabsCache.instance().isMobileSiteLoadedInTab(m_webView)) {
                desktopSiteMenuItem.setTitle(R.string.view_desktop_site);
            } else {
                desktopSiteMenuItem.setTitle(R.string.view_mobile_site);
            }
        }

        // If the top action buttons are shown, then hide the relevant menu items to avoid duplication
        if (mActionMenu != null && mActionMenu.getVisibility() == View.VISIBLE) {
            // With the action menu on screen its popup buttons already offer these items, so the
            // default group is hidden from the action bar.
            menu.setGroupVisible(Menu.NONE, false);
        } else {
            menu.setGroupVisible(Menu.NONE, true);
        }
        updateNavigationButtonsTab(m_webView);
        return true;
    }

    // Home page can be set to previous url or current url.
    private boolean canSetHomePage() {
        // False for no URL, about:blank, an archived page, or a blocked page while the bar is
        // empty or also blocked. A blocked page with an allowed address typed in the bar stays
        // enabled, and getAddressForSaving then saves the typed text.
        boolean enabled = true;

        String currentWebViewUrl = m_webView.getUrl();
        String currentUrlInTextBox = getUrlText();
        if (TextUtils.isEmpty(currentWebViewUrl) ||
                "about:blank".equalsIgnoreCase(currentWebViewUrl) ||
                ((BaseWebView)m_webView).isLoadingArchivedPage() ||
                (UrlRestriction.isBlockedPage(currentWebViewUrl) && isEmptyOrBlocked(currentUrlInTextBox))
                ) {
            enabled = false;
        }

        return enabled;
    }


    private boolean canSaveOfflinePage() {
        // Same as canSetHomePage except that any blocked page disables saving, whatever the bar
        // holds.
        boolean enabled = true;

        String currentWebViewUrl = m_webView.getUrl();
        if (TextUtils.isEmpty(currentWebViewUrl) ||
                "about:blank".equalsIgnoreCase(currentWebViewUrl) ||
                ((BaseWebView)m_webView).isLoadingArchivedPage() ||
                (UrlRestriction.isBlockedPage(currentWebViewUrl))) {
            enabled = false;
        }

        return enabled;
    }

    private boolean canFindOnPage() {
        // False while the find bar is open, so the Find item hides itself; otherwise true for
        // archived pages or any loaded URL other than about:blank.
        boolean enabled = false;

        if (!mFindDialogVisible) {
            if (((BaseWebView)m_webView).isLoadingArchivedPage() ||
                    (!TextUtils.isEmpty(m_webView.getUrl()) && !"about:blank".equalsIgnoreCase(m_webView.getUrl()))) {
                enabled = true;
            }
        }

        return enabled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Force Dark is toggled here; handleMenuItemClick returns false for it, which becomes this
        // method's result.
        if (item.getItemId() == R.id.menuItemForceDark) {
            handleForceDarkMenuItemClick(item);
        }
        return handleMenuItemClick(item.getItemId());
    }

    /**
     * Runs the action for a menu item id. Every known id returns true even when its action is
     * skipped, such as Back with no history or Launch Home with no home page; unknown ids return
     * false.
     */
    private boolean handleMenuItemClick(int itemId) {
        boolean result;

        switch (itemId) {

            case R.id.menuItemBack:
                if (m_webView.canGoBack()) {
                    setNoLoadCacheIfRequired(false);
                    m_webView.goBack();
                    if (mFindDialogVisible) {
                        resetFindView();
                    }
                }
                result = true;
                break;

            case R.id.menuItemForward:
                if (m_webView.canGoForward()) {
                    setNoLoadCacheIfRequired(true);
                    m_webView.goForward();
                    if (mFindDialogVisible) {
                        resetFindView();
                    }
                }
                result = true;
                break;

            case R.id.menuItemBookmarks: {
                // Passes the page title, URL and favicon as PNG bytes, or null when there is no
                // favicon, to the bookmarks screen.
                Intent bookmarksIntent = citrix.android.content.Intent.createObject(citrix.android.app.Activity.getApplicationContext(this), Bookmark.class);
                citrix.android.content.Intent.putExtra(bookmarksIntent, "title", m_webView.getTitle());
                citrix.android.content.Intent.putExtra(bookmarksIntent, "webview_url", m_webView.getUrl());
                citrix.android.content.Intent.putExtra(bookmarksIntent, "favicon", getByteArray(m_webView.getFavicon()));

                citrix.android.app.Activity.startActivity(this, bookmarksIntent);
                result = true;
            }
            break;


            case R.id.menuItemDownloads:
                Intent i = citrix.android.content.Intent.createObject(citrix.android.app.Activity.getApplicationContext(this), DownloadList.class);
                // The counter is incremented before the downloads screen starts; its result then
                // calls setComingFromDownloadsPage.
                ActivityStateManager.getInstance(this, 0).increment();
                citrix.android.app.Activity.startActivityForResult(this, i, REQUEST_CODE_MENU_ITEM_DOWNLOADS);
                result = true;
                break;

            case R.id.menuItemSettings:
                result = true;
                Intent preferencesIntent = citrix.android.content.Intent.createObject(citrix.android.app.Activity.getApplicationContext(this), PreferencesActivity.class);
                citrix.android.content.Intent.setData(preferencesIntent, Uri.parse("preferences://advanced1"));
                citrix.android.app.Activity.startActivity(this, preferencesIntent);
                break;
            case R.id.menuItemTab:
                result = true;
                Intent tabIntent = citrix.android.content.Intent.createObject(citrix.android.app.Activity.getApplicationContext(this), TabsPhone.class);
                citrix.android.app.Activity.startActivityForResult(this, tabIntent, TABACTIVITY_RESULTCODE);
                break;

            case R.id.menuItemExit:
                result = true;
                AnalyticsHelper.sendEvent("WebViewEvents", "Exit", "Menu", this);
                finish();
                break;
            // Saves the current page as the home page through HomePageUpdater, using
            // getAddressForSaving, so a blocked page stores the typed address.
            case R.id.menuItemSetHomepage:

                if (canSetHomePage()) {
                    HomePageUpdater.IHomePageUpdaterCallback homePageUpdaterCallback = new HomePageUpdater.IHomePageUpdaterCallback() {
                        @Override
                        public void onHomePageUpdated(HomePageInfo homePageInfo) {
                            // The updated home page is applied and the menu rebuilt, so Launch
                            // Home appears.
                            mHomePageInfo = homePageInfo;
                            invalidateOptionsMenu();
                        }
                    };

                    new HomePageUpdater(citrix.android.app.Activity.getApplicationContext(this), homePageUpdaterCallback,
                            m_webView.getTitle(),
                            getAddressForSaving(),
                            getByteArray(m_webView.getFavicon()), false).execute();

                    AnalyticsHelper.sendUrlGaEvent(m_webView.getUrl(), citrix.android.app.Activity.getApplicationContext(this));
                }
                result = true;
                break;

            case R.id.menuItemLaunchHomePage: {
                if (mHomePageInfo != null && !TextUtils.isEmpty(mHomePageInfo.getUrl())) {
                    // just launch the home page.
                    loadAddress(mHomePageInfo.getUrl(), false);
                }
                result = true;
                AnalyticsHelper.sendEvent("HomePageEvents", "HomeButtonTapped", null, this);
            }
            break;

            case R.id.menuItemFind:
                // The flag is set before invalidateOptionsMenu, so canFindOnPage hides the Find
                // item while the bar is open.
                mFindDialogVisible = true;
                showFindDialog();
                result = true;

                // invalidate option menu to hide the Find Menu item
                this.invalidateOptionsMenu();
                break;

            case R.id.menuItemMarkOfflinePage:
                // Asks for a label; saveWebArchive then writes the page to a .mhtml file and
                // passes its path, or an empty value, to the callback. A path plus a current URL
                // adds a database row; a path without a URL deletes the written file; both failure
                // cases show a toast.
                if (canSaveOfflinePage()) {
                    AddArchiveDialogFragment addArchiveDialogFragment = AddArchiveDialogFragment.newInstance(m_webView.getUrl(), m_webView.getTitle());
                    addArchiveDialogFragment.show(getFragmentManager(), "add_archive");
                    addArchiveDialogFragment.setCallback(new AddArchiveDialogFragment.IAddArchiveDialogFragmentCallbacks() {
                        @Override
                        public void onSaveClicked(final String label) {
                            saveWebArchive(new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    // The URL is read when the save finishes, not when it starts.
                                    String currentWebViewUrl = m_webView.getUrl();
                                    if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(currentWebViewUrl)) {
                                        new ArchiveDBUpdater(citrix.android.app.Activity.getApplicationContext(WebViewActivity.this), label,
                                                currentWebViewUrl,
                                                getByteArray(m_webView.getFavicon()),
                                                value).execute();
                                    } else {
                                        if(!TextUtils.isEmpty(value)) {
                                            Log.e(TAG, "URL is empty. Deleting the already saved file");
                                            File fileToBeDeleted = new File(value);
                                            if (fileToBeDeleted.exists()) {
                                                if (!fileToBeDeleted.delete()) {
                                                    Log.e(TAG, "Failed to delete file : " + value);
                                                }
                                            }
                                        } else {
                                            Log.e(TAG, "Failed to save archive onReceiveValue returns empty value");
                                        }
                                        UserAlert.showToast(citrix.android.app.Activity.getApplicationContext(WebViewActivity.this), R.string.set_web_archive_failed);
                                    }
                                }
                            });
                        }
                    });
                }
                result = true;
                break;


            case R.id.menuItemOfflinePages:
                Intent pages = citrix.android.content.Intent.createObject(citrix.android.app.Activity.getApplicationContext(this), WebArchivesActivity.class);
                citrix.android.app.Activity.startActivity(this, pages);
                result = true;
                break;

            case R.id.menuItemDesktopSite:
                toggleSiteView();
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Returns whichever WebView is on screen at call time; tab switches replace it.
     */
    public WebView getCurrentWebView() {
        return m_webView;
    }

    /**
     * The first call inflates the find bar, wires its listeners and installs it as the action
     * bar's custom view; later calls reinstall the same view. Each call sets a fresh find listener
     * on the current tab and focuses the field with the keyboard forced open.
     */
    private void showFindDialog() {

        if (mFindActionBarView == null) {
            mFindActionBarView = getLayoutInflater().inflate(R.layout.find_dialog, null);
            mFindEditText = (EditText) citrix.android.view.View.findViewById(mFindActionBarView, R.id.findEditText);
            mFindUp = (ImageButton) citrix.android.view.View.findViewById(mFindActionBarView, R.id.findUp);
            mFindDown = (ImageButton) citrix.android.view.View.findViewById(mFindActionBarView, R.id.findDown);
            mFindCancel = (ImageButton) citrix.android.view.View.findViewById(mFindActionBarView, R.id.findCancel);
            mFindCount = (TextView) citrix.android.view.View.findViewById(mFindActionBarView, R.id.findCount);
            mClearFindText = (ImageView) citrix.android.view.View.findViewById(mFindActionBarView, R.id.clear_findtext_button);

            final LinearLayout.LayoutParams layoutParams = new
                    LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 16);

            layoutParams.topMargin = layoutParams.bottomMargin = (int) (5 * citrix.android.app.Activity.getResources(this).getDisplayMetrics().density);

            ActionBar mActionBar = getSupportActionBar();
            mActionBar.setCustomView(mFindActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER | Gravity.START));

            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            mFindEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any edit clears the previous matches and count, so a count never describes
                    // old text.
                    if (s.length() > 0) {
                        mClearFindText.setVisibility(View.VISIBLE);
                    } else {
                        mClearFindText.setVisibility(View.GONE);
                    }
                    clearFindResult();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            mFindEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (mFindEditText.getText().length() > 0) {

                        // With text present, the focused field shows the clear button and the
                        // unfocused field shows the match count.
                        if (hasFocus) {
                            mClearFindText.setVisibility(View.VISIBLE);
                            mFindCount.setVisibility(View.GONE);
                        } else {
                            mFindCount.setVisibility(View.VISIBLE);
                            mClearFindText.setVisibility(View.GONE);
                        }

                    }
                }
            });

            // Enter starts findAllAsync; results arrive through the find listener set below.
            mFindEditText.setOnKeyListener((v, keyCode, event) -> {
                // If the event is a key event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {

                    m_webView.findAllAsync(mFindEditText.getText().toString());

                    mClearFindText.setVisibility(View.GONE);
                    mFindEditText.clearFocus();
                    m_InputMethodManager.hideSoftInputFromWindow(mFindEditText.getWindowToken(), 0);
                    return true;
                }
                return false;
            });

            mClearFindText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFindEditText.setText("");
                }
            });

            mFindCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetFindView();
                }
            });
            // The arrows stay disabled until a finished search reports matches.
            mFindDown.setEnabled(false);
            mFindDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_webView.findNext(true);
                }
            });

            mFindUp.setEnabled(false);
            mFindUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_webView.findNext(false);

                }
            });
        } else {
            ActionBar mActionBar = getSupportActionBar();
            mActionBar.setCustomView(mFindActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER | Gravity.START));
        }

        m_webView.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean finished) {

                if (finished) {

                    mFindCount.setVisibility(View.VISIBLE);
                    if (numberOfMatches > 0) {
                        int currentMatchIndex = activeMatchOrdinal; // index starts with 0 instead of 1
                        updateFindView(numberOfMatches, currentMatchIndex + 1, true);
                    } else {
                        updateFindView(0, 0, false);
                    }
                } else {
                    updateFindView(-1, -1, false);
                }

            }
        });

        mFindEditText.requestFocus();
        m_InputMethodManager.showSoftInput(mFindEditText, InputMethodManager.SHOW_FORCED);

    }

    /**
     * A total of -1 hides the count; any other value shows currentMatchIndex/totalMatches in the
     * default locale's digits.
     */
    private void updateFindView(int totalMatches, int currentMatchIndex, boolean enable) {

        mFindDown.setEnabled(enable);
        mFindUp.setEnabled(enable);

        if (totalMatches > -1) {
            mFindCount.setVisibility(View.VISIBLE);
            mFindCount.setText(String.format(Locale.getDefault(), "%d/%d", currentMatchIndex, totalMatches));
        } else {
            mFindCount.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the count, highlights and arrows without touching the typed text.
     */
    private void clearFindResult() {
        mFindCount.setVisibility(View.GONE);
        m_webView.clearMatches();
        mFindDown.setEnabled(false);
        mFindUp.setEnabled(false);
        mFindCount.setText("");
    }

    /**
     * Cached by getActiveIndex after the first lookup.
     */
    private Method mFindIndexMethod;

    /**
     * Calls WebView's declared findIndex method through reflection, caching the Method, and
     * returns its value plus one. A missing method, a failed call or denied access returns -1.
     */
    public int getActiveIndex() {
        try {
            if (mFindIndexMethod == null) {
                mFindIndexMethod = WebView.class.getDeclaredMethod("findIndex");
            }
            mFindIndexMethod.setAccessible(true);
            int currentIndex = ((Integer) mFindIndexMethod.invoke(m_webView)).intValue();
            return currentIndex + 1;     //this is  one less than counter
        } catch (NoSuchMethodException e) {
            Log.d(TAG, e.getLocalizedMessage());
        } catch (InvocationTargetException e) {
            Log.d(TAG, e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
        return -1;

    }

    /**
     * Puts the address bar view back, clears highlights, the text and the count, and clears the
     * flag before invalidateOptionsMenu so the Find item returns. The find views must already
     * exist, which showFindDialog guarantees once it has run.
     */
    public void resetFindView() {
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setCustomView(mUrlActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER | Gravity.START));
        m_webView.clearMatches();
        mFindDialogVisible = false;
        // invalidate option menu to show the Find Menu item
        this.invalidateOptionsMenu();
        mFindEditText.setText("");
        mFindCount.setVisibility(View.GONE);
        mFindCount.setText("");
    }

    /**
     * Writes the current tab into the private offline directory under a random name; the WebView
     * passes the saved path, or null on failure, to valueCallback.
     */
    public void saveWebArchive(ValueCallback<String> valueCallback) {
        File filesDir = citrix.android.app.Activity.getDir(this, "offline", MODE_PRIVATE);
        String filePath = getOfflineSavedFileLocation(filesDir);
        m_webView.saveWebArchive(filePath, false, valueCallback);
    }


    /**
     * PNG is lossless, so the quality value has no effect; a null bitmap gives null.
     */
    private byte[] getByteArray(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            return stream.toByteArray();
        }
        return null;
    }


    /**
     * Items carry their data in the intent extras built by prepareMenu. For link items marked
     * AnchorType, the action is deferred: requestFocusNodeHref sends a FOCUS_NODE_HREF message to
     * the context-menu thread's handler, with the item id in arg1 and the WebView in the map.
     * Other items act now: 1 loads, 3 opens a new tab, 5 copies and 7 shares the URL. Returns true
     * whenever the item has extras.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        if (item != null && item.getIntent() != null) {
            Bundle b = citrix.android.content.Intent.getExtras(item.getIntent());
            Handler handler = m_ContextMenuHandler.getHandler();

            if (b != null) {
                switch (item.getItemId()) {
                    case 1: {
                        if (b.getBoolean("AnchorType", false) && (mContextView != null)) {
                            HashMap<String, WebView> hrefMap = new HashMap<String, WebView>();
                            hrefMap.put("webview", mContextView);
                            Message msg = handler.obtainMessage(FOCUS_NODE_HREF, 1, 0, hrefMap);
                            mContextView.requestFocusNodeHref(msg);
                        } else {
                            loadAddress(b.getString("EXTRA_ID_URL"), true);
                        }
                    }
                    break;

                    case 3: {
                        if (b.getBoolean("AnchorType", false) && (mContextView != null)) {
                            HashMap<String, WebView> hrefMap = new HashMap<String, WebView>();
                            hrefMap.put("webview", mContextView);
                            Message msg = handler.obtainMessage(FOCUS_NODE_HREF, 3, 0, hrefMap);
                            mContextView.requestFocusNodeHref(msg);

                        } else {
                            addTab(b.getString("EXTRA_ID_URL"), true);
                        }
                    }
                    break;
                    case 6: {
                        if (b.getBoolean("AnchorType", false) && (mContextView != null)) {
                            HashMap<String, WebView> hrefMap = new HashMap<String, WebView>();
                            hrefMap.put("webview", mContextView);
                            Message msg = handler.obtainMessage(FOCUS_NODE_HREF, 6, 0, hrefMap);
                            mContextView.requestFocusNodeHref(msg);
                        }
                    }
                    break;

                    case 5: {
                        if (b.getBoolean("AnchorType", false) && (mContextView != null)) {
                            HashMap<String, WebView> hrefMap = new HashMap<String, WebView>();
                            hrefMap.put("webview", mContextView);
                            Message msg = handler.obtainMessage(FOCUS_NODE_HREF, 5, 0, hrefMap);
                            mContextView.requestFocusNodeHref(msg);
                        } else {
                            Util.setPrimaryClip("url", b.getString("EXTRA_ID_URL"), this);
                        }
                    }
                    break;
                    case 7: {
                        if (b.getBoolean("AnchorType", false) && (mContextView != null)) {
                            HashMap<String, WebView> hrefMap = new HashMap<String, WebView>();
                            hrefMap.put("webview", mContextView);
                            Message msg = handler.obtainMessage(FOCUS_NODE_HREF, 7, 0, hrefMap);
                            mContextView.requestFocusNodeHref(msg);
                        } else {
                            String title = "";
                            String url = b.getString("EXTRA_ID_URL");
                            Util.sharePage(this, title, url);
                        }
                    }
                    break;

                    default:
                        // Unknown ids go to the superclass, but the method still reports the item
                        // as handled.
                        super.onContextItemSelected(item);

                }
                handled = true;
            }

        }
        return handled;

    }

    /**
     * A null or empty address becomes "", and the bar shows it before newTab(false) swaps in a
     * fresh WebView that setupWebView then configures.
     */
    public void createNewTab(String address) {
        if (TextUtils.isEmpty(address)) {
            m_address = "";
        } else {
            m_address = address;
        }
        sUrlText.setText(m_address);
        newTab(false);
        setupWebView();

    }

    /**
     * File chooser: an OK result uses the returned URI, else the camera output URI; anything else
     * answers null, and the callback is cleared either way. Tabs screen: CANCELED restores a tab,
     * or finishes when none remain; OK either opens a new tab or switches to the given tab id.
     */
    @Override
    protected void ctx_onActivityResult(int requestCode, int resultCode, Intent data) {
        super.ctx_onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            Uri result = null;

            if (resultCode == Activity.RESULT_OK) {

                result = (data != null) ? citrix.android.content.Intent.getData(data) : null;

                if (result == null &&
                        mCapturedImageURI != null) {
                    result = mCapturedImageURI;
                }
            }

            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue((result != null) ? (new Uri[]{result}) : null);
                mFilePathCallback = null;
            }
        } else if (requestCode == REQUEST_CODE_MENU_ITEM_DOWNLOADS) {
            ActivityStateManager activityStateManager = ActivityStateManager.getInstance(this, 0);
            activityStateManager.setComingFromDownloadsPage();
        } else if (requestCode == TABACTIVITY_RESULTCODE) {
            if (resultCode == RESULT_CANCELED) {
                // No tabs left after the tabs screen means every tab was closed there, so the
                // activity exits.
                if (TabsCache.instance().getTabCount() == 0) {
                    finish();
                    AnalyticsHelper.sendEvent("WebViewEvents", "Exit", "CloseAllTabs", this);
                } else {
                    // current tab might already be closed
                    if (TabsCache.instance().getCachedWebView(mCurrentTabIndex) == null) {
                        // The current tab was closed on the tabs screen, so the last remaining
                        // index is shown instead.
                        setCurrentTabIndex(TabsCache.instance().getLastIndex());
                    }
                    restoreTab(mCurrentTabIndex, true, -1);
                }
                invalidateOptionsMenu();
                updateProgress();
            } else if (resultCode == RESULT_OK) {
                boolean addNewTab = citrix.android.content.Intent.getBooleanExtra(data, NEW_TAB, false);
                if (addNewTab) {
                    // Saves the bar text on the outgoing tab before the new one replaces it.
                    saveUrl();
                    if (mFindDialogVisible) {
                        resetFindView();
                    }
                    String address = citrix.android.content.Intent.getStringExtra(data, NEW_TAB_URL);
                    addTab(address, true);
                } else {
                    boolean bRestore = citrix.android.content.Intent.getBooleanExtra(data, RESTORE_TAB, false);

                    if (bRestore) {
                        int tabIndex = citrix.android.content.Intent.getIntExtra(data, TAB_INDEX, -1);

                        // -1 is the default when TAB_INDEX is missing, and it leaves the current
                        // tab in place.
                        if (tabIndex != -1) {
                            updateTabBackground(mCurrentTabIndex, false);
                            setCurrentTabIndex(tabIndex);
                            restoreTab(mCurrentTabIndex, true, -1);
                            updateTabBackground(mCurrentTabIndex, true);
                            updateProgress();
                        }
                    }

                }
            }

        }

    }


    /**
     * Adds the long-press menu, builds the WebAuthn bridge when its feature flag is on (a creation
     * failure leaves it null), then applies shared settings, the chrome client and third-party
     * cookies. Each new tab's WebView needs this call, since all of these are set per WebView.
     */
    private void setupWebView() {

        m_webView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Under HIDE_ALL no context menu or bottom sheet appears.
                if (IWorxWebPolicy.UiCustomization.HIDE_ALL == mUiCustomization) {
                    return;
                }


                if (!(view instanceof WebView)) {
                    return;
                }

                WebView webView = (WebView) view;

                final WebView.HitTestResult result = webView.getHitTestResult();

                // Kept so onContextItemSelected can ask this WebView for the focused link.
                mContextView = webView;

                // Hit types in mUnhandledResultList (phone, edit text, geo, unknown) get no menu.
                if (result != null && !mUnhandledResultList.contains(result.getType())) {
                    boolean bTablet = Util.isTablet(citrix.android.app.Activity.getApplicationContext(WebViewActivity.this));


                    // Tablets use the platform context menu with the hit text as header; phones
                    // use a bottom sheet whose item clicks go through onContextItemSelected.
                    if (bTablet) {
                        prepareMenu(result, menu);
                        menu.setHeaderTitle(result.getExtra());
                    } else {
                        ActionSheet.IActionSheetCallback callback = new ActionSheet.IActionSheetCallback() {
                            @Override
                            public void onPrepareActionSheetView(Menu menu) {
                                // The sheet's menu is cleared before being filled, so items are
                                // not added twice.
                                menu.clear();
                                prepareMenu(result, menu);
                            }

                            @Override
                            public void onActionSheetOptionClick(MenuItem item) {
                                onContextItemSelected(item);
                            }

                            @Override
                            public void onDismiss() {

                            }
                        };

                        // Create the bottom sheet and populate it based on the hit data type
                        BottomSheet bottomSheet =
                                new BottomSheet(mActivity, result.getExtra(), R.menu.empty_menu, callback);
                        bottomSheet.show();
                    }
                }
            }
        });

        WebViewWebAuthenticatorBridge webViewWebAuthenticatorBridge = null;
        // Only enable this if the flag is set to true.
        if (FeatureFlags.isFidoEnabled()) {
            try {
                webViewWebAuthenticatorBridge = WebViewWebAuthenticatorBridge.createInstanceForWebView(this, m_webView);

            } catch (VirgilException e) {
                Log.e(TAG, "VirgilException in webViewWebauthnBridge creation");
            }
        }
        // The WebAuthn bridge, possibly null, is passed to the client; new windows and the
        // download listener are both enabled.
        setupWebView(new WiWebViewClient(this, webViewWebAuthenticatorBridge), true, true);

        m_webView.setWebChromeClient(new CtxWebChromeClient(this, m_webView));
        // Third-party cookies are a per-WebView setting, so every tab's WebView gets this call.
        mCookieManager.setAcceptThirdPartyCookies(m_webView, true);
    }

    /**
     * Item ids double as actions in onContextItemSelected: 1 open or view, 3 open in a new tab, 5
     * copy, 6 send email, 7 share. Link types set AnchorType so the handler asks the WebView for
     * the href; images and email addresses use the hit text directly.
     */
    private void prepareMenu(final WebView.HitTestResult result, final Menu menu) {
        int type = result.getType();
        if (type == WebView.HitTestResult.ANCHOR_TYPE ||
                type == WebView.HitTestResult.IMAGE_ANCHOR_TYPE ||
                type == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            Intent intent = citrix.android.content.Intent.createObject();
            citrix.android.content.Intent.putExtra(intent, "EXTRA_ID_URL", result.getExtra());
            citrix.android.content.Intent.putExtra(intent, "AnchorType", true);

            menu.add(0, 1, 0, R.string.Main_MenuOpen)
                    .setIntent(intent);
            menu.add(0, 3, 0, R.string.Main_MenuOpenNewTab)
                    .setIntent(intent);
            menu.add(0, 5, 0, R.string.Main_MenuCopyLinkUrl)
                    .setIntent(intent);
            menu.add(0, 7, 0, R.string.Main_MenuShareLinkUrl)
                    .setIntent(intent);
        } else if (type == WebView.HitTestResult.IMAGE_TYPE) {
            // Menu options for an image: view, copy url and share url
            Intent download = citrix.android.content.Intent.createObject();
            // Images get no AnchorType, so view, copy and share use the image URL as given.
            citrix.android.content.Intent.putExtra(download, "EXTRA_ID_URL", result.getExtra());
            menu.add(0, 1, 0, R.string.Main_MenuViewImage).setIntent(download);
            menu.add(0, 5, 0, R.string.Main_MenuCopyImageUrl).setIntent(download);
            menu.add(0, 7, 0, R.string.Main_MenuShareImageUrl).setIntent(download);

        } else if (type == WebView.HitTestResult.EMAIL_TYPE) {
            // Email type: send email, copy and share the address

            //email open
            Intent email = citrix.android.content.Intent.createObject(android.content.Intent.ACTION_VIEW,
                    Uri.parse("mailto:" + result.getExtra()));
            // The mailto intent is marked AnchorType, so send email goes through the link request
            // path in onContextItemSelected.
            citrix.android.content.Intent.putExtra(email, "AnchorType", true);

            menu.add(0, 6, 0, R.string.Main_MenuSendEmail).setIntent(email);

            //email copy
            Intent download = citrix.android.content.Intent.createObject();
            // Copy and share use the bare address, without the mailto: prefix.
            citrix.android.content.Intent.putExtra(download, "EXTRA_ID_URL", result.getExtra());
            menu.add(0, 5, 0, R.string.Main_MenuCopyEmailUrl).setIntent(download);
            menu.add(0, 7, 0, R.string.Main_MenuShareEmailUrl).setIntent(download);
        }
    }


    /**
     * Called after a tab is restored; showlock true re-evaluates the lock from the tab's security
     * state.
     */
    protected void updateFaviconAndLock(WebView webView) {
        if (m_bTablet) {
            setFaviconAndLock(null, true);
        } else {
            setFaviconAndLock(getDrawableFavicon(webView.getFavicon()), true);
        }
    }

    /**
     * Serves a page's request for a new window: a new empty tab is added and its WebView handed to
     * the transport in msg, which is then sent back. When addTab refuses, under HIDE_ALL or at the
     * tab limit, the message is not sent.
     */
    void createWindow(Message msg) {
        if (addTab("", false)) {
            ((WebView.WebViewTransport) msg.obj).setWebView(m_webView);
            msg.sendToTarget();
        }
    }

    /**
     * Draws the favicon scaled into a square ARGB_4444 bitmap of m_FaviconSize pixels and wraps
     * that; with size 32, a 64 px icon becomes 32 x 32. A null icon gives null.
     */
    Drawable getDrawableFavicon(Bitmap icon) {
        Drawable fav = null;
        if (icon != null) {
            // favicon from the current page
            Bitmap bm = icon;
            fav = new BitmapDrawable(citrix.android.app.Activity.getResources(this), bm);
            bm = Bitmap.createBitmap(m_FaviconSize, m_FaviconSize, Bitmap.Config.ARGB_4444);

            if (bm != null) {
                Canvas canvas = new Canvas(bm);
                fav.setBounds(0, 0, m_FaviconSize, m_FaviconSize);
                fav.draw(canvas);
                fav = new BitmapDrawable(citrix.android.app.Activity.getResources(this), bm);
            }
        }
        return fav;
    }

    /**
     * Sets only the lock as the address bar's start drawable, with 10 px padding; showlock false
     * removes it. On tablets showlock false also clears the tab's favicon in the strip.
     */
    protected void setFaviconAndLock(Drawable d, boolean showlock) {
        Drawable locker = null;

        if (showlock) {
            locker = getLockIcon();
        }

        sUrlText.setCompoundDrawablePadding(10);
        sUrlText.setCompoundDrawablesWithIntrinsicBounds(locker, null, null, null);

        if (m_bTablet && !showlock) {
            TabBarTablet.updateFavicon(null, m_webView.getId());
        }
    }

    /**
     * Returns the lock drawable only for SECURITY_STATE_SECURE, otherwise null, which leaves the
     * bar without an icon.
     */
    private Drawable getLockIcon() {
        Drawable lock = null;

        if (((BaseWebView)m_webView).getSecurityState() == SecurityState.SECURITY_STATE_SECURE) {
            lock = citrix.android.app.Activity.getResources(this).getDrawable(R.drawable.ico_s_lock_svg);
        }

        return lock;
    }

    /**
     * An empty address hides the star. Otherwise a background BookmarkCheck decides the icon. An
     * earlier check for the same address is kept unless force is set; any other earlier check is
     * cancelled before the new one starts on the thread pool.
     */
    void updateTextActionIcon(String address, boolean force) {
        // check if the address is bookmarked
        if (TextUtils.isEmpty(address)) {
            sTextActionIcon.setVisibility(View.GONE);
        } else {
            if (mBookmarkCheck != null) {
                if (!force && mBookmarkCheck.mURL.equals(address)) {
                    return;
                } else {
                    mBookmarkCheck.cancel(true);
                }
            }
            mBookmarkCheck = new BookmarkCheck(citrix.android.app.Activity.getApplicationContext(this), address);
            mBookmarkCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Looks up whether mURL is bookmarked, off the main thread. AsyncTask skips onPostExecute for
     * cancelled tasks, so a superseded check never touches the icon.
     */
    private class BookmarkCheck extends AsyncTask<Void, Void, Boolean> {
        Context mContext;
        String mURL;

        public BookmarkCheck(Context context, String url) {
            mContext = context;
            mURL = url;
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            if (!isCancelled()) {
                boolean bMarked = BookmarkProviderWrapper.isUrlBookMarked(citrix.android.content.Context.getContentResolver(mContext), mURL);

                return bMarked;
            }

            // Returning null when cancelled makes onPostExecute leave the icon alone.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean bookmarked) {
            if (bookmarked != null) {
                sTextActionIcon.setVisibility(View.VISIBLE);
                // A filled star needs both a bookmark hit and a bar that still holds the same
                // address, compared ignoring case.
                sTextActionIcon.setImageResource(bookmarked.booleanValue() && getUrlText().equalsIgnoreCase(mURL) ? R.drawable.ico_favorites_fill_svg : R.drawable.ico_favorites_svg);
                // Only an unbookmarked star is clickable; it opens the add-bookmark dialog, whose
                // callbacks recheck with force so the star fills in.
                sTextActionIcon.setOnClickListener(!bookmarked ? new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = m_webView.getTitle();
                        byte[] favicon = getByteArray(m_webView.getFavicon());
                        AddBookmarkDialogFragment addBookmarkDialogFragment = AddBookmarkDialogFragment.newInstance(getUrlText(), title, favicon);
                        FragmentManager fm = getFragmentManager();

                        addBookmarkDialogFragment.registerCallback(new AddBookmarkDialogFragment.IBookMarkUpdateCallbacks() {
                            @Override
                            public void onItemUpdated() {
                                updateTextActionIcon(getUrlText(), true);
                            }

                            @Override
                            public void onItemAdded() {
                                updateTextActionIcon(getUrlText(), true);
                            }
                        });

                        addBookmarkDialogFragment.show(fm.beginTransaction(), "addBookMarkDialog");
                    }
                } : null);
            }
        }
    }

    /**
     * Flushes cookies to storage on an RxJava io thread; the subscription is kept in mDisposable
     * so pausing clears it, and both outcomes are only logged.
     */
    void syncCookieManager() {
        mDisposable.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                mCookieManager.flush();
            }
        }).subscribeOn(Schedulers.io()).subscribeWith(new DisposableCompletableObserver() {
            @Override
            public void onComplete() {
                Log.d(TAG, "Cookie Manager flush successful");
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "Cookie Manager flush failed: " + e.getMessage());
            }
        }));
    }

    /**
     * Skips WebViews not attached to a parent; the enabled state and icons come from the current
     * tab m_webView's history.
     */
    public void updateNavigationButtonsTab(WebView webView) {
        if (webView.getParent() != null) {
            if (m_bTablet || mActionMenu != null) {
                if (m_back != null) {
                    if (m_webView.canGoBack()) {
                        m_back.setEnabled(true);
                        m_back.setImageResource(R.drawable.ico_arrow_left_svg);
                    } else {
                        m_back.setEnabled(false);
                        m_back.setImageResource(R.drawable.ico_arrow_left_disabled_svg);
                    }
                }
                if (m_forward != null) {
                    if (m_webView.canGoForward()) {
                        m_forward.setEnabled(true);
                        m_forward.setImageResource(R.drawable.ico_arrow_right_svg);
                    } else {
                        m_forward.setEnabled(false);
                        m_forward.setImageResource(R.drawable.ico_arrow_right_disabled_svg);
                    }
                }
            }
        }
    }

    /**
     * Background tabs, which have no parent, are ignored. While the user is editing the bar, the
     * new URL is saved on the tab instead of replacing the text.
     */
    public void updateUrl(BaseWebView view, String url) {
        if (view.getParent() != null) {
            if (!sUrlText.hasFocus()) {
                setUrlText(url, view);
                updateTextActionIcon(url, false);
            } else {
                view.saveUrl(url);
            }
        }
    }


    @Override
    protected void ctx_onSaveInstanceState(Bundle outState) {
        m_webView.saveState(outState);

        byte[] byteArray = outState.getByteArray(WEBVIEW_CHROMIUM_STATE);

        // do not save state if larger than a certain threshold
        if (byteArray != null && byteArray.length > MAX_BUNDLE_SIZE) {
            outState.remove(WEBVIEW_CHROMIUM_STATE);
        }

        super.ctx_onSaveInstanceState(outState);
    }

    @Override
    protected void ctx_onRestoreInstanceState(Bundle savedInstanceState) {
        super.ctx_onRestoreInstanceState(savedInstanceState);

        m_webView.restoreState(savedInstanceState);
    }

    @Override
    protected void ctx_onNewIntent(Intent intent) {
        super.ctx_onNewIntent(intent);
        syncCookieManager();
        setIntent(intent);

        if (mFindDialogVisible) {
            resetFindView();
        }

        if (citrix.android.content.Intent.getBooleanExtra(intent, FROM_BOOKMARKS, false)) {
            m_address = citrix.android.content.Intent.getStringExtra(intent, APP_URL_INTENT_KEY);
            loadAddress(m_address, false);
        } else if (citrix.android.content.Intent.getLongExtra(intent, LOAD_ARCHIVE_FROM_ROW_ID, -1L) != -1L) {
            // The task fetches the archive row off the main thread and then calls back into
            // loadAddress(ArchivedPageInfo).
            new ArchiveRetreivalAsyncTask(citrix.android.app.Activity.getApplicationContext(this), new ArchiveRetreivalAsyncTask.IArchiveRetreivalOperationsCallback() {
                @Override
                public boolean loadArchive(ArchivedPageInfo info) {
                    return loadAddress(info);
                }
            }).execute(citrix.android.content.Intent.getLongExtra(intent, LOAD_ARCHIVE_FROM_ROW_ID, -1L));

        } else {

            String action = citrix.android.content.Intent.getAction(intent);
            if ((Intent.ACTION_VIEW.equals(action)) || (CUSTOM_INTENT_ACTION_VIEW.equals(action))) {
                Uri data = citrix.android.content.Intent.getData(intent);

                // A file URI stops processing here, before onPostNewIntent.
                if (data != null && data.getScheme().equals("file")) {
                    return;
                }

                if (data != null) {
                    m_address = data.toString();

                    ArrayList<String> cookieHeaderList = citrix.android.content.Intent.getStringArrayListExtra(intent, COOKIE_HEADER_ARRAY_INTENT_KEY);

                    if (cookieHeaderList != null) {
                        setCookie(cookieHeaderList, m_address);
                    }
                }

                if (IWorxWebPolicy.UiCustomization.HIDE_ALL != mUiCustomization) {
                    // open the url in a new tab
                    addTab(m_address, false);
                } else {
                    citrix.android.webkit.WebView.loadUrl(m_webView, m_address);
                }
            }
        }
        // Rebuilds the menu and gives the WebView focus after every path except the file return
        // above.
        onPostNewIntent();
    }

    final void onPostNewIntent() {
        invalidateOptionsMenu();
        if (!citrix.android.webkit.WebView.hasFocus(m_webView)) {
            m_webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        }
    }

    /**
     * Sets each header against the URL, then schedules a single flush.
     */
    private void setCookie(ArrayList<String> cookieHeaderList, String url) {
        if (cookieHeaderList != null) {
            for (String cookieHeader :
                    cookieHeaderList) {
                mCookieManager.setCookie(url, cookieHeader);
            }
            syncCookieManager();
        }
    }

    /**
     * Swaps the displayed WebView for the cached one with currentWebViewId. With pause true the
     * index is read from the current view, which is then detached; with pause false the caller has
     * already detached it and passes its old index. The outgoing tab's text is saved only if that
     * tab is still cached; the incoming tab then gets background, force dark, address, lock,
     * buttons, star, user agent and pull-to-refresh.
     */
    void restoreTab(int currentWebViewId, boolean pause, int index) {
        // Any pull-to-refresh spinner belongs to the outgoing tab.
        hidePullToRefreshProgress();

        // added to get the correct position in mtabBarlinearlayout
        if (pause) {
            index = citrix.android.view.ViewGroup.indexOfChild(m_viewGroup, m_webView);
            citrix.android.view.ViewGroup.removeView(m_viewGroup, m_webView);
        }
        // don't save url if cache is marked for deletion
        if (TabsCache.instance().getCachedWebView(m_webView.getId()) != null) {
            // A tab already removed from the cache gets nothing saved.
            saveUrl();
        }

        m_webView = TabsCache.instance().getCachedWebView(currentWebViewId);
        m_webView.setBackgroundColor(Util.getColor(this, R.color.app_primary_background_color));
        Util.applyForceDark(mActivity, m_webView.getSettings(), getBrowserApplication().getForceDarkEnabled());

        // An index of -1 appends the view at the end of the group.
        citrix.android.view.ViewGroup.addView(m_viewGroup, m_webView, index);
        m_address = m_webView.getUrl();
        restoreUrl();
        if (!citrix.android.webkit.WebView.hasFocus(m_webView)) {
            m_webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        }

        updateFaviconAndLock(m_webView);
        updateNavigationButtonsTab(m_webView);
        updateRefreshButton(m_webView);
        updateTextActionIcon(sUrlText.getText().toString(), true);
        // The user agent follows the incoming tab's mobile or desktop mode.
        MDXProvider.setUserAgent(this, null, Util.getUserAgentString(TabsCache.instance().isMobileSiteLoadedInTab(m_webView)));

        ((BaseWebView)m_webView).setOnOverScrollListener(mPullToRefresh);
        // invalidate options menu to update general and current page options
        invalidateOptionsMenu();
    }

    /**
     * A live address shows as it is; a blank or archived tab shows its saved text, which also
     * becomes m_address.
     */
    private void restoreUrl() {
        if (!TextUtils.isEmpty(m_address) && !((BaseWebView)m_webView).isLoadingArchivedPage()) {
            sUrlText.setText(m_address);
        } else {
            String savedUrl = ((BaseWebView)m_webView).getSavedUrl();
            sUrlText.setText(savedUrl);
            m_address = savedUrl;
        }
    }

    /**
     * Shows the bar with the tab's current progress while loading; hides it otherwise.
     */
    void updateProgress() {
        if (((BaseWebView)m_webView).isLoading()) {
            progressHorizontal.setVisibility(View.VISIBLE);
            progressHorizontal.setProgress(m_webView.getProgress());
        } else {
            progressHorizontal.setVisibility(View.GONE);
        }
    }

    /**
     * Only tablets have a tab strip to highlight.
     */
    public void updateTabBackground(int id, boolean select) {
        if (m_bTablet) {
            TabBarTablet.updateTabBackground(this, id, select);
        }
    }

    /**
     * While loading, the button shows cancel and gets the STOP id; when idle it shows reload with
     * the REFRESH id, disabled only when both the bar and the page URL are empty. The id carries
     * this state into the click listener.
     */
    void updateRefreshButton(WebView webView) {
        if (((BaseWebView)webView).isLoading()) {
            m_refreshButton.setImageResource(R.drawable.cancel);
            m_refreshButton.setId(STOP);
            m_refreshButton.setEnabled(true);
        } else {
            if (TextUtils.isEmpty(sUrlText.getText().toString()) && TextUtils.isEmpty(webView.getUrl())) {
                m_refreshButton.setImageResource(R.drawable.ic_refresh_disabled_svg);
                m_refreshButton.setEnabled(false);
            } else {
                m_refreshButton.setImageResource(R.drawable.reload);
                m_refreshButton.setEnabled(true);
            }

            m_refreshButton.setId(REFRESH);
        }
    }

    /**
     * Refused under HIDE_ALL or at MAX_ALLOWED_TABS. At the limit the toast shows at most once per
     * 2 seconds, so a second attempt 1500 ms later returns false silently. An empty address
     * focuses the bar; any other address loads directly with loadUrl, without loadAddress's
     * validation. Returns true once a tab is added.
     */
    public boolean addTab(String address, boolean showKeyboard) {
        if (IWorxWebPolicy.UiCustomization.HIDE_ALL == mUiCustomization) {
            return false;
        }
        int tabCount = TabsCache.instance().getTabCount();
        if (tabCount >= MAX_ALLOWED_TABS) {
            // avoid showing the toast repeatedly within 2 seconds
            if (System.currentTimeMillis() - mToastTime < 2000) {
                return false;
            }
            UserAlert.showToast(mActivity, R.string.max_tab_limit);
            mToastTime = System.currentTimeMillis();
            return false;
        }

        // On a tablet, going from one tab to two shows the close buttons again.
        if (tabCount == 1 && m_bTablet) {
            TabBarTablet.showClose();
        }

        // The outgoing tab's strip entry is unhighlighted before the new tab takes over
        // mCurrentTabIndex.
        updateTabBackground(mCurrentTabIndex, false);
        createNewTab(address);
        setFaviconAndLock(null, false);

        if ((m_address == null) || m_address.length() == 0) {
            // A new empty tab shows a blank page with the bar focused; the keyboard opens only
            // when showKeyboard is set.
            m_webView.clearView();
            sUrlText.requestFocus();
            if (showKeyboard) {
                m_InputMethodManager.showSoftInput(sUrlText, 0);

            }
        } else {
            citrix.android.webkit.WebView.loadUrl(m_webView, m_address);
        }

        progressHorizontal.setVisibility(View.GONE);

        // At the limit after adding, the tablet add button shows its disabled icon;
        // tabletTabButtonClose restores it.
        if (m_bTablet && MAX_ALLOWED_TABS == TabsCache.instance().getTabCount()) {
            ImageButton imgButton = (ImageButton) findViewById(R.id.tablet_addtab);
            if (imgButton != null) {
                imgButton.setImageResource(R.drawable.ico_plus_disabled_svg);
            }
        }
        return true;

    }

    /**
     * create true adopts the WebView already in the layout for the first tab. create false
     * inflates a new webview layout, takes its WebView out of that throwaway parent and inserts it
     * where the current WebView was; the old one leaves the screen but stays in TabsCache. The new
     * WebView's id becomes mCurrentTabIndex, which restoreTab and the tab strip use to find it.
     */
    private void newTab(boolean create) {

        if (!create) {
            int index = citrix.android.view.ViewGroup.indexOfChild(m_viewGroup, m_webView);
            citrix.android.view.ViewGroup.removeView(m_viewGroup, m_webView);
            View layout = getLayoutInflater().inflate(R.layout.webview, null);
            m_webView = (WebView) citrix.android.view.View.findViewById(layout, R.id.tablet_wi_app_store_webview);
            ViewGroup parent = (ViewGroup) m_webView.getParent();

            // A view can have only one parent, so it leaves the inflated layout before joining
            // m_viewGroup.
            citrix.android.view.ViewGroup.removeView(parent, m_webView);
            citrix.android.view.ViewGroup.addView(m_viewGroup, m_webView, index);
        }

        // Ensures m_viewGroup is the parent that later swaps use, including on the first call.
        m_viewGroup = (ViewGroup) m_webView.getParent();

        if (!citrix.android.webkit.WebView.hasFocus(m_webView)) {
            m_webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        }

        m_webView.setBackgroundColor(Util.getColor(this, R.color.app_primary_background_color));

        // Touch down or up gives the WebView focus so it receives keyboard input; returning false
        // lets the WebView still handle the touch.
        m_webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
                } else {
                    if (!v.hasFocus()) {
                        v.requestFocus(View.FOCUS_DOWN);
                    }
                }
                return false;    //webview should process
            }
        });

        ((BaseWebView)m_webView).setOnOverScrollListener(mPullToRefresh);

        // TabsCache assigns the new tab's index, except during configuration-change recreation,
        // where the caller has already set the index being rebuilt.
        if (!mIsActivityRecreatedDueToConfigChange)
            setCurrentTabIndex(TabsCache.instance().addWebView(m_webView));
        m_webView.setId(mCurrentTabIndex);

        updateRefreshButton(m_webView);

        // Every new tab starts with the mobile user agent.
        MDXProvider.setUserAgent(this, null, Util.getUserAgentString(true));

        if (m_bTablet) {
            mtabBarlinearlayout = (LinearLayout) findViewById(R.id.tablet_tabbar);

            if (mtabBarlinearlayout != null) {
                // Extra tabs get a new strip entry TAB_WIDTH dp wide; the first tab uses the entry
                // already in the layout.
                if (!create) {
                    LinearLayout tabbarlinearlayout = (LinearLayout) getLayoutInflater().inflate(R.layout.tab_bar, null);
                    // default space between tabs
                    final LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(Util.pxFromDp(citrix.android.app.Activity.getApplicationContext(this), TAB_WIDTH), LinearLayout.LayoutParams.MATCH_PARENT, 3);

                    FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mtabBarlinearlayout.getLayoutParams();
                    param.width = Util.pxFromDp(citrix.android.app.Activity.getApplicationContext(this), TAB_WIDTH);

                    tabbarlinearlayout.setLayoutParams(tabParams);
                    // While rebuilding, a tab with a lower id than the saved current tab is
                    // inserted just before the strip's last child; others are appended. If the
                    // strip holds only the current tab 1, rebuilding tabs 0 and 2 leaves the order
                    // 0, 1, 2.
                    if (mIsActivityRecreatedDueToConfigChange && mCurrentTabIndex < mSavedCurrentTabIndex) {
                        mtabBarlinearlayout.addView(tabbarlinearlayout, mtabBarlinearlayout.getChildCount() - 1, param);

                    } else {
                        mtabBarlinearlayout.addView(tabbarlinearlayout, param);
                    }
                    m_CloseTab = (ImageButton) tabbarlinearlayout.findViewById(R.id.tablet_closetab);
                    m_CloseTab.setBackgroundResource(R.color.solid_background);
                    m_TitleTab = (TextView) tabbarlinearlayout.findViewById(R.id.tablet_title);
                } else {
                    m_CloseTab = (ImageButton) findViewById(R.id.tablet_closetab);
                    m_TitleTab = (TextView) findViewById(R.id.tablet_title);
                }

                if (m_CloseTab != null) {

                    // The clicked view's id is taken as the tab to close; the find bar is reset
                    // only when that tab is current.
                    m_CloseTab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mFindDialogVisible && v.getId() == mCurrentTabIndex) {
                                resetFindView();
                            }
                            tabletTabButtonClose(v.getId());
                        }
                    });
                }
                if (m_TitleTab != null) {
                    m_TitleTab.setContentDescription(String.format(citrix.android.app.Activity.getString(this, R.string.str_tab_selected), m_TitleTab.getText()));
                    // Selecting another tab closes the find bar, moves the highlight and restores
                    // that tab; clicking the current tab does nothing.
                    m_TitleTab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCurrentTabIndex != v.getId()) {
                                if (mFindDialogVisible) {
                                    resetFindView();
                                }
                                updateTabBackground(mCurrentTabIndex, false);
                                setCurrentTabIndex(v.getId());
                                restoreTab(mCurrentTabIndex, true, -1);
                                updateTabBackground(mCurrentTabIndex, true);
                                updateProgress();
                            }
                        }
                    });
                }

                new TabBarTablet(m_TitleTab, m_CloseTab).addTabBar(mCurrentTabIndex);
                // After 100 ms the strip scrolls to its right end, where new entries are added.
                m_Handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.tab_scroller);
                        if (scroller != null) {
                            scroller.fullScroll(View.FOCUS_RIGHT);
                        }
                    }
                }, 100);

                // A single tab shows no close button.
                if (create && TabsCache.instance().getTabCount() == 1) {
                    TabBarTablet.hideClose();
                }

            }
        }

        // enable/disable the soft navigation buttons and also update options menu
        updateNavigationButtonsTab(m_webView);
        invalidateOptionsMenu();
    }

    /** Whether the current tab (the one loading) is still open. */
    boolean loadingTabExistsInWindow() {
        return TabsCache.instance().getCachedWebView(mCurrentTabIndex) != null;
    }

    /**
     * Closes the tab: through the tab strip on a tablet, otherwise as the phone tab switcher's
     * closing does (the last tab closed ends the browser).
     */
    void closeTab(int id) {
        if (m_bTablet && mtabBarlinearlayout != null) {
            tabletTabButtonClose(id);
            return;
        }
        // removeWebview returns the number of tabs left; zero finishes the activity.
        if (TabsCache.instance().removeWebview(id) == 0) {
            finish();
            return;
        }
        // If the removed tab was current, the last remaining tab is shown.
        if (TabsCache.instance().getCachedWebView(mCurrentTabIndex) == null) {
            setCurrentTabIndex(TabsCache.instance().getLastIndex());
        }
        restoreTab(mCurrentTabIndex, true, -1);
        invalidateOptionsMenu();
        updateProgress();
    }

    /**
     * Removes the tab's strip entry and cache entry. Closing the current tab detaches its WebView
     * first and keeps its position, then TabsCache.getReplaceableIndex chooses the tab to show,
     * which restoreTab inserts at that position. Zero tabs left finishes; one left hides the close
     * buttons.
     */
    void tabletTabButtonClose(int id) {

        int curId = mCurrentTabIndex;
        int index;

        mtabBarlinearlayout.removeView((View) TabBarTablet.getParent(id));

        TabBarTablet.removeTabBar(id);
        index = 0;

        if (id == curId) {
            index = citrix.android.view.ViewGroup.indexOfChild(m_viewGroup, m_webView);
            citrix.android.view.ViewGroup.removeView(m_viewGroup, m_webView);
        }

        int size = TabsCache.instance().removeWebview(id);

        if (size == 0) {
            AnalyticsHelper.sendEvent("WebViewEvents", "Exit", "CloseAllTabs", this);
            finish();
        } else {
            // in case current tab index is greater than max tab size
            int lastIndex = TabsCache.instance().getLastIndex();
            // Keeps the current index within the remaining tabs after removal.
            if (mCurrentTabIndex > lastIndex) {
                setCurrentTabIndex(lastIndex);
            }

            if (id == curId) {
                setCurrentTabIndex(TabsCache.instance().getReplaceableIndex(id));
                restoreTab(mCurrentTabIndex, false, index);
            }

            if (size == 1) {
                TabBarTablet.hideClose();
            }
            updateTabBackground(mCurrentTabIndex, true);

            updateProgress();

            if (m_bTablet) {
                //Max tab icon is now disabled so change icon and enable it
                if (TabsCache.instance().getTabCount() < MAX_ALLOWED_TABS) {
                    // Below the limit again, the add-tab button gets its normal icon back.
                    ImageButton imgButton = (ImageButton) findViewById(R.id.tablet_addtab);
                    if (imgButton != null) {
                        imgButton.setImageResource(R.drawable.ico_plus_white_svg);
                    }
                }
            }
        }

    }


    /**
     * Download listener: with the blob flag on, blob URLs on a tunnelled WebView are handed to
     * page script from JavaScriptInterface instead of downloaded. Other URLs are rewritten and
     * checked by UrlRestriction, then passed to WebViewDownloadManager, or refused with a toast.
     * Then tunnelling, the BlobSupport bridge, the client and the settings are applied.
     */
    private void setupWebView(WebViewClient webViewClient, boolean enableNewWindow, boolean enableDownloadListener) {

        if (enableDownloadListener) {
            m_webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {

                if (FeatureFlags.isBlobDownloadEnabled() && url.startsWith("blob")) {
                    if (m_webView instanceof TunnelledWebView) {
                        TunnelledWebView tunnelWebview = (TunnelledWebView) m_webView;
                        tunnelWebview.setBlobEnabled(true);
                        citrix.android.webkit.WebView.loadUrl(m_webView, JavaScriptInterface.getBase64StringFromBlobUrl(url, mimetype));

                    }
                    return;    // the page hands the blob to BlobSupport; it is no HTTP download
                }
                // The pair holds the rewritten URL and whether policy allows it.
                Pair<String, Boolean> result = UrlRestriction.rewriteUrlAndCheckAllowed(url, true, mActivity);
                String rewrittenUrl = result.first;
                Boolean allowed = result.second;

                if (allowed) {
                    // The allowed download URL appears in the address bar before the download
                    // starts.
                    setDownloadUrlText(rewrittenUrl);
                    WebViewDownloadManager.startDownload(
                            rewrittenUrl,
                            mimetype,
                            userAgent, contentDisposition,
                            mActivity);
                } else {
                    UserAlert.showToast(mActivity, R.string.blockedDownloadToast);
                }
            });
        }

        // Tunnelled WebViews get the client passed in so tunnelling can be set up around it.
        if (m_webView instanceof TunnelledWebView) {
            TunnelledWebView tunnelWebview = (TunnelledWebView) m_webView;
            tunnelWebview.enableWebViewTunnelIfRequired(m_webView, webViewClient);
        }

        if (FeatureFlags.isBlobDownloadEnabled()) {
            DownloadContentDBManager contentManager = new DownloadContentDBManager(this);
            // The page-side script calls this bridge by the name BlobSupport.
            m_webView.addJavascriptInterface(new JavaScriptInterface(contentManager, this), "BlobSupport");
        }

        citrix.android.webkit.WebView.setWebViewClient(m_webView, webViewClient);
        WebSettings settings = m_webView.getSettings();
        citrix.android.webkit.WebSettings.setUserAgentString(settings, Util.getUserAgentString(true));
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // form data set for security/privacy
        settings.setSaveFormData(!getBrowserApplication().getPrivateBrowsing());

        // Resets the cache mode, which setNoLoadCacheIfRequired may have switched to
        // LOAD_NO_CACHE.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The default text encoding name comes from a string resource.
        settings.setDefaultTextEncodingName(citrix.android.app.Activity.getString(this, R.string.EncodingNameLatin1));

        Activity activity = mActivity;
        Util.applyForceDark(activity, settings, getBrowserApplication().getForceDarkEnabled());

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        Util.setDisplayZoomControls(settings, false);

        //Enable SupportMultipleWindows only if newWindow is enabled.
        if (enableNewWindow) {
            // Multiple windows make the WebView send new-window requests, which reach
            // createWindow.
            settings.setSupportMultipleWindows(true);
        }

        // Pages may open windows on their own only when the popup setting allows it.
        settings.setJavaScriptCanOpenWindowsAutomatically(getBrowserApplication().isPopupEnabled());
        settings.setDomStorageEnabled(m_BrowserApplication.isDomEnabled());
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDatabaseEnabled(true);
        String databasePath = DATABASE_PATH;
        // WebView databases live in a private app directory named by DATABASE_PATH.
        settings.setDatabasePath(citrix.android.app.Activity.getDir(this, databasePath, MODE_PRIVATE).getPath());
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

    }

    /**
     * Blob URLs are not shown in the bar; every other download URL replaces the bar text.
     */
    void setDownloadUrlText(String url) {
        // blob urls are not shown in the address bar
        if (!url.startsWith("blob")) {
            sUrlText.setText(url);
        }
    }

    @Override
    public boolean ctx_onKeyDown(int keyCode, KeyEvent event) {
        WebChromeClient client = ((BaseWebView) m_webView).getWebChromeClientInstance();
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && mFindDialogVisible) {
            resetFindView();
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK && client instanceof CtxWebChromeClient
                    && ((CtxWebChromeClient) client).getcustomView() != null) {
                ((CtxWebChromeClient) client).hideCustomView();
            } else if (keyCode == KeyEvent.KEYCODE_BACK && m_webView.canGoBack()
                    && mUiCustomization != IWorxWebPolicy.UiCustomization.HIDE_ALL) {
                setNoLoadCacheIfRequired(false);
                m_webView.goBack();
                setFaviconAndLock(null, false);
            } else {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return super.ctx_onKeyDown(keyCode, event);
                }
                // ask before exiting the app
                int tabCount = TabsCache.instance().getTabCount();
                String message = tabCount > 1
                        ? String.format(citrix.android.app.Activity.getResources(this).getString(R.string.askBeforeExitMessage), tabCount)
                        : citrix.android.app.Activity.getResources(this).getString(R.string.askBeforeExitSingleTabMessage);
                int positiveButtonText = tabCount > 1 ? R.string.closeTabs : R.string.closeTab;
                showExitDailog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }, message, positiveButtonText);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Builds the exit confirmation with the given texts; the neutral button is the platform's
     * Cancel.
     */
    private void showExitDailog(DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener neutralListener,
            DialogInterface.OnCancelListener cancelListener, String message, int positiveButtonText) {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(positiveButtonText, positiveListener);
        dialogBuilder.setNeutralButton(android.R.string.cancel, neutralListener);
        dialogBuilder.setOnCancelListener(cancelListener);
        // The single-tab message id is logged even when the plural message is shown.
        UserAlert.logAlertDialog(R.string.askBeforeExitSingleTabMessage);
        dialogBuilder.show();
    }

    /**
     * Runs once per m_bCleanupDone cycle: detaches the WebViews, pauses and clears every cached
     * tab and the tablet strip. With private browsing it also wipes cookies, history, form data,
     * passwords, databases and location grants.
     */
    public void cleanup() {
        if (!m_bCleanupDone) {
            citrix.android.view.ViewGroup.removeView(m_viewGroup, m_webView);
            citrix.android.view.ViewGroup.removeAllViews(m_viewGroup);
            TabsCache.instance().pauseWebView();
            // clear all browsing data when private browsing is enabled
            if (getBrowserApplication().getPrivateBrowsing()) {
                Cleanup.clearCookies();
                Cleanup.clearHistory();
                Cleanup.clearFormData();
                Cleanup.clearPasswords(false);
                Cleanup.clearDatabases();
                Cleanup.clearLocationAccess();
            }
            TabsCache.instance().clearAll();
            TabBarTablet.removeAll();
            m_bCleanupDone = true;
        }
    }

    /**
     * Null until ctx_onCreate stores the application.
     */
    public static MobileBrowserApplication getBrowserApplication() {
        return m_BrowserApplication;
    }

    public void setHorizontalProgress(int progress) {
        progressHorizontal.setProgress(progress);
    }

    /**
     * An empty address returns false after only hiding the keyboard and the lock. Otherwise the
     * address is rewritten, converted by getWebStoreAddress when that gives a result, and then a
     * valid URL loads at once. Anything else shows 25% progress and runs a UrlValidationTask keyed
     * by the tab id, whose answer arrives in onValidationCompleted.
     */
    private boolean loadAddress(String address, boolean saveAddress, ArchivedPageInfo archivedPageInfo) {

        m_InputMethodManager.hideSoftInputFromWindow(sUrlText.getWindowToken(), 0);
        // reset favicon
        setFaviconAndLock(null, false);

        if (TextUtils.isEmpty(address)) {
            return false;
        }

        if (m_bTablet) {
            // Tablets show a loading title in the tab strip while the address is resolved.
            TabBarTablet.updateTitle(m_webView.getId(), citrix.android.app.Activity.getString(this, R.string.strLoading), (m_webView.getVisibility() == View.VISIBLE));
        }

        String rewrittenAddress = Util.rewriteCtxmobilebrowserUrl(address, WebViewActivity.this);
        String webStoreAddress = Util.getWebStoreAddress(rewrittenAddress);
        if (TextUtils.isEmpty(webStoreAddress)) {
            webStoreAddress = rewrittenAddress;
        }

        sUrlText.clearFocus();

        if (!citrix.android.webkit.WebView.hasFocus(m_webView)) {
            m_webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        }

        if (!TextUtils.isEmpty(webStoreAddress)) {
            if (Util.isValidUrl(webStoreAddress)) {
                loadAddressAfterValidation(webStoreAddress, saveAddress, archivedPageInfo, m_webView);
            } else {
                // we are going to run async task to validate the url
                progressHorizontal.setVisibility(View.VISIBLE);
                progressHorizontal.setProgress(25);

                // The rewritten text, not the web store form, is what onValidationCompleted
                // searches or loads for this tab.
                mSearchMap.put(m_webView.getId(), rewrittenAddress);
                UrlValidationTask task = new UrlValidationTask(WebViewActivity.this, m_webView.getId());
                // The task is registered as this tab's id-update listener in TabsCache before it
                // starts.
                TabsCache.instance().setOnWebViewIdUpdatedListener(m_webView.getId(), task);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webStoreAddress, WebViewActivity.this);
            }
        } else {
            // We will call this method if the text is empty as well
            onValidationCompleted(true, -1);
        }
        return true;
    }

    /**
     * Adds the raw text to suggestions, URL-encodes it as UTF-8 and loads the search URL in the
     * given tab; "cats & dogs" becomes cats+%26+dogs. UTF-8 is always available, so the catch only
     * logs.
     */
    private void search(WebView webView, String address) {
        m_adapter.addSite(address);
        String encodedAddress = address;
        try {
            encodedAddress = URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
        citrix.android.webkit.WebView.loadUrl(webView, String.format(SEARCH_ENGINE, encodedAddress));
        TNPSHelper.postEvent(TNPSHelper.TNPSEvents.APP_URL, Util.isNetworkAvailable(this));
        AnalyticsHelper.sendEvent("WebViewEvents", "SearchOrURLEvent", "Search", this);

    }

    /**
     * Saves the address as a suggestion when asked, loads the archive or the URL, and sets the
     * security state from the scheme alone: an https address gives SECURE, anything else
     * NOT_SECURE.
     */
    private void loadAddressAfterValidation(String rewrittenAddress, boolean saveAddress, ArchivedPageInfo archivedPageInfo, WebView webView) {
        if (saveAddress) {
            m_adapter.addSite(rewrittenAddress);
        }

        if (archivedPageInfo != null) {
            sUrlText.setText(archivedPageInfo.getUrl());    // prevent file from being displayed
            ((BaseWebView)webView).load(archivedPageInfo);
        } else {
            citrix.android.webkit.WebView.loadUrl(webView, rewrittenAddress);
        }

        if (URLUtil.isHttpsUrl(rewrittenAddress)) {
            ((BaseWebView)webView).setSecurityState(SecurityState.SECURITY_STATE_SECURE);
        } else {
            ((BaseWebView)webView).setSecurityState(SecurityState.SECURITY_STATE_NOT_SECURE);
        }
        TNPSHelper.postEvent(TNPSHelper.TNPSEvents.APP_URL, Util.isNetworkAvailable(this));
        AnalyticsHelper.sendEvent("WebViewEvents", "SearchOrURLEvent", "URL", this);

    }

    /**
     * Loads with no archive; saveAddress decides whether the text joins the suggestions.
     */
    public boolean loadAddress(String address, boolean saveAddress) {
        return loadAddress(address, saveAddress, null);
    }

    /**
     * Loads an archived page, showing its original URL in the bar instead of the file path.
     */
    public boolean loadAddress(ArchivedPageInfo archivedPageInfo) {
        // passing false to prevent record from being saved in db as auto-suggest address
        return loadAddress(archivedPageInfo.getUrl(), false, archivedPageInfo);
    }

    @Override
    public void onValidationCompleted(boolean shouldSearch, int webviewId) {

        progressHorizontal.setVisibility(View.GONE);
        String address;
        WebView webView;
        if (webviewId == -1) {
            address = m_address;
            webView = m_webView;
        } else {
            address = mSearchMap.get(webviewId);
            mSearchMap.remove(webviewId);
            webView = mCurrentTabIndex != webviewId ? TabsCache.instance().getCachedWebView(webviewId) : m_webView;
        }

        Log.d("OnValidationCompleted", "Address validated: " + address);

        if (address != null && webView != null) {
            String webStoreAddress = Util.getWebStoreAddress(address);
            // check if search is to be performed either by the user or by this method if empty address is to be loaded
            if (TextUtils.isEmpty(webStoreAddress) || shouldSearch) {
                search(webView, address);
            } else {
                loadAddressAfterValidation(webStoreAddress, UrlRestriction.isBlockedPage(address) ? false : true, null, webView);
            }
        }
    }

    /**
     * Serves one request at a time. With the extension flag on, each accept type is cut to the
     * text after its first dot and mapped to a MIME type, and the results are joined with spaces;
     * any unknown extension falls back to all files. Without the flag only the first accept type
     * is used, or all files when it is blank.
     */
    public void openFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (mFilePathCallback != null) {
            return;
        }
        mFilePathCallback = filePathCallback;

        final String[] mimeTypes = fileChooserParams.getAcceptTypes();
        if (mimeTypes != null && mimeTypes.length > 0) {
            if (FeatureFlags.isFileExtensionMimeTypeCheckEnabled()) {
                // Figure out MimeType for each extension and add it to the intent
                MimeTypeMap map = MimeTypeMap.getSingleton();
                StringBuilder mimeTypesStringBuilder = new StringBuilder();
                for (String mimeType : mimeTypes) {
                    // ".pdf" gives "pdf", mapped to application/pdf; "image/png" has no dot, so
                    // the whole string is looked up as an extension, is not found, and everything
                    // falls back to all files.
                    String extension = mimeType.substring(mimeType.indexOf(".") + 1);
                    if (!map.hasExtension(extension)) {
                        // Fall back to */* if any of the requested extensions is not in map
                        mimeTypesStringBuilder = new StringBuilder(AcceptAllFiles);
                        break;
                    }
                    String mimeTypeForExtension = map.getMimeTypeFromExtension(extension);
                    mimeTypesStringBuilder = mimeTypesStringBuilder.append(mimeTypeForExtension).append(" ");
                }
                startFileChooser(mimeTypesStringBuilder.toString());
            } else {
                String type = mimeTypes[0];
                if (type.length() > 0) {
                    startFileChooser(type);
                    AnalyticsHelper.sendEvent(
                            "WebViewEvents",
                            "StartFileChooser",
                            "Mime Type : " + type,
                            this);
                } else {
                    startFileChooser(AcceptAllFiles);
                    AnalyticsHelper.sendEvent(
                            "WebViewEvents",
                            "StartFileChooser",
                            "AcceptAllFiles",
                            this);
                }
            }
        } else {
            startFileChooser(AcceptAllFiles);
            AnalyticsHelper.sendEvent(
                    "WebViewEvents",
                    "StartFileChooser",
                    "AcceptAllFiles",
                    this);
        }
    }

    /**
     * Creates a temporary .jpg under cache/camera named from the current time, keeps its
     * FileProvider URI in mCapturedImageURI and asks the camera to write there.
     */
    private Intent createCameraIntent() throws IOException {
        String fileName = IMAGE_NAME_FORMATTER.format(new Date());
        File cameraDir = new File(citrix.android.app.Activity.getCacheDir(this), CAMERA_PATH);
        // mkdir's result is not needed; createTempFile below fails with IOException if the
        // directory is missing.
        if (!cameraDir.exists()) {
            cameraDir.mkdir();
        }
        File cameraFile = File.createTempFile(fileName, IMAGE_SUFFIX, cameraDir);
        mCapturedImageURI = FileProvider.getUriForFile(this,
                "com.pelvaro.browser.zipfileprovider",
                cameraFile);

        Intent cameraIntent = citrix.android.content.Intent.createObject(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        citrix.android.content.Intent.putExtra(cameraIntent, android.provider.MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
        return cameraIntent;
    }

    /**
     * Several space-separated types become a wildcard type plus EXTRA_MIME_TYPES; a single type is
     * set directly. "application/pdf image/png " trims and splits into two types. The camera is
     * offered as an extra chooser entry, and if its file cannot be created the chooser opens
     * without it.
     */
    private void startFileChooser(String mimeType) {
        Intent i = citrix.android.content.Intent.createObject(android.content.Intent.ACTION_GET_CONTENT);
        citrix.android.content.Intent.addCategory(i, android.content.Intent.CATEGORY_OPENABLE);
        String[] types = mimeType.trim().split(" ");
        if (types.length > 1) {
            citrix.android.content.Intent.setType(i, AcceptAllFiles);
            citrix.android.content.Intent.putExtra(i, Intent.EXTRA_MIME_TYPES, types);
        } else {
            citrix.android.content.Intent.setType(i, types[0]);
        }
        Intent chooserIntent = citrix.android.content.Intent.createChooser(i, citrix.android.app.Activity.getString(this, R.string.filePickerPrompt));
        try {
            Intent cameraIntent = createCameraIntent();
            citrix.android.content.Intent.putExtra(chooserIntent, Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});
        } catch (IOException ex) {
            Log.e(TAG, "Failed to create camera image file!");
        }
        citrix.android.app.Activity.startActivityForResult(this, chooserIntent, FILECHOOSER_RESULTCODE);
    }

    /**
     * Falls back to the last tab when the current one is gone, then shows it.
     */
    public void updateTabIndex() {
        int lastIndex = TabsCache.instance().getLastIndex();
        if (TabsCache.instance().getCachedWebView(mCurrentTabIndex) == null) {
            setCurrentTabIndex(lastIndex);
        }

        restoreTab(mCurrentTabIndex, true, -1);
    }

    /**
     * Static so code without an instance can read the bar; requires drawActionBarTitle to have
     * run.
     */
    public static String getUrlText() {
        return sUrlText.getText().toString();
    }

    /**
     * Random bytes in URL-safe Base64 without line wraps give a name of letters, digits, '-', '_'
     * and '=' padding, never '/', so it stays a single file name in the offline directory.
     */
    private String getOfflineSavedFileLocation(File filesDir) {
        String fileName = Base64.encodeToString(SecurityUtils.getRandomBytes(mActivity), Base64.NO_WRAP | Base64.URL_SAFE);
        File iconFile = new File(filesDir.getPath() + "/" + fileName + ".mhtml");
        return iconFile.getAbsolutePath();
    }

    /**
     * Shows only http and https URLs, and never while the tab shows an archived page, so archive
     * file paths stay out of the bar.
     */
    public static void setUrlText(String url, BaseWebView webView) {
        // do not update url text if current web view is archived page
        if (!webView.isLoadingArchivedPage()) {
            if (URLUtil.isNetworkUrl(url)) {
                sUrlText.setText(url);
            }
        }
    }

    /**
     * Callers assign mHomePageInfo from the same argument first, so the "is set" check and the
     * SetByPolicy or SetByUser choice describe the same home page.
     */
    public void sendHomePageInfoAsCustomDimension(HomePageInfo homePageInfo){
        boolean homePageSet = (mHomePageInfo != null && !Util.isNullOrEmptyString(mHomePageInfo.getUrl()));
        if (homePageSet) {
            AnalyticsHelper.sendUserProperty(this, "IsHomePageSet", homePageInfo.isSetByPolicy() ? "SetByPolicy" : "SetByUser");
        }

         else {
            AnalyticsHelper.sendUserProperty(this, "IsHomePageSet", "NotSet");
        }
     }

    /**
     * Read by other browser classes; written by the policy callbacks and PolicyChangeHandler.
     */
    public boolean getPasswordCachingEnable(){
        return mPasswordCachingEnabled;
    }

    /**
     * Hit types listed here get no context menu in setupWebView's listener.
     */
    private void initaliseUnhandledList() {
        mUnhandledResultList = new ArrayList<>();
        mUnhandledResultList.add(WebView.HitTestResult.PHONE_TYPE);
        mUnhandledResultList.add(WebView.HitTestResult.EDIT_TEXT_TYPE);
        mUnhandledResultList.add(WebView.HitTestResult.GEO_TYPE);
        mUnhandledResultList.add(WebView.HitTestResult.UNKNOWN_TYPE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper permissionHelper = PermissionHelper.getInstance();
        String id = permissionHelper.getPermissionIdFromRequestCode(requestCode);
        if (grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {

            permissionHelper.permissionGranted(requestCode);

            AnalyticsHelper.sendEvent("WebViewEvents", "AppLevelPermissionSet", permissionHelper.getPermissionEnglishNameFromId(id) + "Granted", this);
        } else {
            permissionHelper.permissionDenied(requestCode);

            permissionHelper.showSettingsDialogIfNeeded(id, this);

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * A blocked page saves the text typed in the bar instead of the block page's URL.
     */
    public String getAddressForSaving() {
        String url = null;

        url = m_webView.getUrl();
        if (UrlRestriction.isBlockedPage(url)) {
            url = getUrlText();
        }

        return url;

    }

    /**
     * An empty or blocked address counts the same for canSetHomePage.
     */
    public boolean isEmptyOrBlocked(String url) {
        return (TextUtils.isEmpty(url) || UrlRestriction.isBlockedPage(url));
    }

    /**
     * TabsCache switches the current tab between mobile and desktop user agents.
     */
    public void toggleSiteView() {
        TabsCache.instance().toggleUserAgentForCurrentTab(this, m_webView);
    }

    /**
     * Deletes a leftover support zip only when it is older than 10 minutes, on a separate thread
     * so onCreate does not wait for the delete.
     */
    private void removeLogFileIfExists(final Context context) {
        File pastFile = new File(citrix.android.content.Context.getFilesDir(context).getAbsolutePath() + "/Secure Web.zip");
        if (pastFile.exists() && (System.currentTimeMillis() - pastFile.lastModified()) > TIME_TO_DELETE_LOGS) {
            final File logFile = pastFile;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "zipped log file deleted from webviewactivity onCreate = " + logFile.delete());
                }
            }).start();
        }
    }


    /**
     * Switches the current tab to LOAD_NO_CACHE when the history entry about to be visited is
     * marked dirty.
     */
    public void setNoLoadCacheIfRequired(boolean isForward) {
        if (isHistoryUrlDirty(isForward)) {
            m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }

    /**
     * For a dirty tab, looks one history step forward or back from the current index and asks
     * TabsCache whether that entry's URL is dirty. An index outside the list, such as going back
     * from index 0, returns false.
     */
    private boolean isHistoryUrlDirty(boolean isForward) {

        if (m_webView != null) {
            if (TabsCache.instance().isTabDirty(m_webView)) {
                WebBackForwardList backForwardList = m_webView.copyBackForwardList();
                int currentIndex = backForwardList.getCurrentIndex();

                if (isForward) {
                    currentIndex++;
                } else {
                    currentIndex--;
                }
                WebHistoryItem nextHistoryItem = null;
                try {
                    nextHistoryItem = backForwardList.getItemAtIndex(currentIndex);
                    if (nextHistoryItem != null) {
                        String forwardHistoryUrl = nextHistoryItem.getUrl();
                        return TabsCache.instance().isUrlDirty(m_webView, forwardHistoryUrl);
                    }
                } catch (IndexOutOfBoundsException e) {
                    return false;
                }
            }
        }
        return false;
    }

    void hidePullToRefreshProgress() {
        // Stops the spinner only when one is showing.
        if (mPullToRefresh != null && mPullToRefresh.isRefreshing()) {
            mPullToRefresh.setRefreshing(false);
        }
    }

    boolean canTriggerPullToRefresh() {
        // Needs a layout with pull-to-refresh, a loaded URL and the page scrolled to the very top.
        return mPullToRefresh != null && !TextUtils.isEmpty(m_webView.getUrl()) && m_webView.getScrollY() == 0;
    }

    public WebViewPullToRefreshLayout getPullToRefresh() {
        return mPullToRefresh;
    }


    /**
     * Set by tests to skip the legal compliance dialog on resume.
     */
    public static void setIsInTestMode(boolean isInTestMode) {
        sIsInTestMode = isInTestMode;
    }

    public static boolean getInTestMode() {
        return sIsInTestMode;
    }

    // Update version of mCurrentTabIndex
    public static synchronized void setCurrentTabIndex(int index) {
        // Synchronized on the class because the field is static and shared by every instance.
        mCurrentTabIndex = index;
    }

    public static synchronized void setIsActivityRecreatedDueToConfigChange(boolean isActivityRecreatedDueToConfigChange) {
        // Written by ctx_onDestroy and onWindowFocusChanged; read in initializeUi and newTab.
        mIsActivityRecreatedDueToConfigChange = isActivityRecreatedDueToConfigChange;
    }

    /**
     * Receives MDX policy change messages with policyName, oldValue and newValue. Bookmark and URL
     * restriction changes go straight to PolicyManager with the application context, so they apply
     * even after the activity is gone. Password caching and UI customization update the activity
     * through a weak reference under its mLock and are skipped when the activity was collected; UI
     * changes are also skipped while finishing.
     */
    static class PolicyChangeHandler extends Handler {

        WeakReference<WebViewActivity> mWebViewActivity;

        PolicyChangeHandler(WebViewActivity activity) {
            // A weak reference lets the activity be collected while the messenger is still
            // registered.
            mWebViewActivity = new WeakReference<WebViewActivity>(activity);
        }


        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            String policyKey = bundle.getString("policyName");
            String oldValue = bundle.getString("oldValue");
            String newValue = bundle.getString("newValue");
            Log.d(TAG, "Policy changed " + policyKey + " from " + oldValue + " to " + newValue);

            if ("WorxWebPreloadBookmarks".equals(policyKey)) {
                PolicyManager.updateBookmark(
                        Application.getApplicationContext(WebViewActivity.getBrowserApplication()), newValue);
            } else if ("WorxWebURLRestrictions".equals(policyKey)) {
                PolicyManager.updateURLRestriction(newValue, Application.getApplicationContext(WebViewActivity.getBrowserApplication()));
            } else if ("WorxWebEnableWebPasswordCaching".equals(policyKey)) {
                WebViewActivity webViewActivity = mWebViewActivity.get();
                if (webViewActivity != null) {
                    synchronized (mWebViewActivity.get().mLock) {
                        webViewActivity.mPasswordCachingEnabled = Boolean.parseBoolean(newValue);
                        PolicyManager.updatePasswordCaching(Boolean.parseBoolean(newValue), false, Application.getApplicationContext(WebViewActivity.getBrowserApplication()));
                        // no ui update necessary.
                    }
                }
            } else if ("WorxWebUICustomization".equals(policyKey)) {
                WebViewActivity webViewActivity = mWebViewActivity.get();
                if (webViewActivity != null && !webViewActivity.isFinishing()) {
                    synchronized (mWebViewActivity.get().mLock) {
                        webViewActivity.mUiCustomization = PolicyManager.getUICustomization(newValue);
                        webViewActivity.initializeUiCustomizations();
                    }
                }
            } else {
                // Unknown policy names fall through to Handler's default handling.
                super.handleMessage(msg);
            }
        }

    }

    /**
     * Shows once: the application flag is cleared right after showing. With the dark theme on, OK
     * is the positive button and Settings the neutral one; with it off they swap, so the button
     * leading to settings is the main one in the light theme.
     */
    private void showDarkModeIntroDialog() {
        // Dialog should be displayed if showDarkModeIntroDialog is true
        if (Util.isAndroidQOrLater() && getBrowserApplication().getShowDarkModeIntroDialog()) {
            boolean isDarkThemeActive =  Util.isDarkThemeActive(mActivity);

            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme);
            dialogBuilder.setMessage(
                    (isDarkThemeActive)
                            ? citrix.android.app.Activity.getResources(this).getString(R.string.dark_mode_feature_intro_title_dark)
                            : citrix.android.app.Activity.getResources(this).getString(R.string.dark_mode_feature_intro_title_light));

                if (isDarkThemeActive) {
                    dialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        /*Nothing needs to be done here*/
                    });
                    dialogBuilder.setNeutralButton(R.string.dark_mode_feature_intro_go_to_settings, (dialog, which) -> {
                        handleMenuItemClick(R.id.menuItemSettings);
                    });
                } else {
                    dialogBuilder.setPositiveButton(R.string.dark_mode_feature_intro_go_to_settings, (dialog, which) -> {
                        handleMenuItemClick(R.id.menuItemSettings);
                    });
                    dialogBuilder.setNeutralButton(android.R.string.ok, (dialog, which) -> {
                        /*Nothing needs to be done here*/
                    });
                }

                UserAlert.logAlertDialog(
                        isDarkThemeActive ? R.string.dark_mode_feature_intro_title_dark : R.string.dark_mode_feature_intro_title_light);
                dialogBuilder.show();
                AnalyticsHelper.sendEvent("AppThemeCategory", isDarkThemeActive ? "DarkTheme" : "LightTheme", null, this);

                getBrowserApplication().setShowDarkModeIntroDialog(false);
        }
    }

}

/*
 * Global application object that, at process start, sets up the app-management SDK, the tunnel,
 * logging, preferences, policy listeners, notification channels and WebView timer handling. Once
 * started, it holds the policy-derived flags and user preferences that other code reads through
 * its getters. On managed installs, handlePolicyChanges reads each policy once and registers
 * PolicyChangeHandler, which then updates the same fields under mLockObject whenever a policy
 * changes. UserChangeHandler reacts to user-dictionary changes by wiping data on log-off or by
 * calling restartApp for a new user. The static mContext is set first in ctx_onCreate, and the
 * static helpers and both handlers depend on it.
 */
package com.pelvaro.browser;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;

import citrix.android.content.pm.PackageManager;
import citrix.android.webkit.WebView;

import draleVel.android.app.Application;

import com.pelvaro.Log;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.analytics.CrashlyticsUtil;
import com.pelvaro.browser.baidu.BaiduStoreHelper;
import com.pelvaro.browser.launchdarkly.LDJobService;
import com.pelvaro.browser.mvpn.MvpnInitializer;
import com.pelvaro.browser.policies.PolicyChangeReceiver;
import com.pelvaro.browser.policies.UrlRestriction;
import com.pelvaro.browser.tabs.TabsCache;
import com.pelvaro.mdx.common.MDXDictionary;
import com.pelvaro.mdx.sdk.MDXPolicy;
import com.pelvaro.mdx.sdk.MDXProvider;
import com.pelvaro.media.WorxViewInitializer;
import com.pelvaro.media.server.WorxView;
import com.pelvaro.mvpn.api.MicroVPNSDK;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.appcore.securehub.DictionaryStore;
import com.pelvaro.tnps.TNPSHelper;
import com.pelvaro.util.AppCleanerTask;
import com.pelvaro.util.SecurityUtils;
import com.pelvaro.util.Util;
import com.pelvaro.viewcertificate.SSLCertificateManager;
import com.pelvaro.worx.sdk.CtxLog;
import com.pelvaro.worx.sdk.MDXApplication;
import com.pelvaro.worx.sdk.MDXPolicies;

import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;
import java.util.Locale;

/**
 * Android application global object.
 */
public class MobileBrowserApplication extends Application implements android.app.Application.ActivityLifecycleCallbacks {
    /**
     * Public preference keys and names shared with other classes, so changing any of them orphans
     * values already stored under the old key.
     */
    public static final String WEBSITE_PREFIX = "site_";
    public static final String WEBSITE_SIZE = "size";
    public static final String BOOKMARK_PREFS = "bookmark_prefs";
    public static final String BOOKMARK_LIST = "list";
    public static final String BOOKMARK_THUMBNAIL = "thumbnail";
    public static final String LASTURL = "lasturl";
    /**
     * Public theme values for getAppTheme; -1 matches APP_THEME_DEFAULT, so a user who never chose
     * a theme reads back as system default.
     */
    public static final int APP_THEME_SYSTEM_DEFAULT = -1;
    public static final int APP_THEME_LIGHT_MODE = 1;
    public static final int APP_THEME_DARK_MODE = 2;
    private static final String TAG = "BrowserApplication";
    private static final String MDM_SELECTIVE_WIPE = "com.pelvaro.intent.action.SECURE_BROWSER_POLICY_WIPED";
    private static final String MDM_REVOKED = "com.pelvaro.intent.action.DEVICE_REVOKED_OR_UNENROLLED";
    private static final String POLICY_CHANGE_ACTION = "com.pelvaro.intent.action.SECURE_BROWSER_POLICY_CHANGED";
    private static final String POLICY_BLOCK_POPUP = "WorxWebBlockPopups";
    private static final String POLICY_ENABLE_CRASHLYTICS = "WorxWebEnableCrashTelemetry";
    private static final String DISABLE_COOKIES = "DisableCookies";
    private static final String DISABLE_HTML5_LOCAL_STORAGE = "DisableHTML5LocalStorage";
    private static final String DISABLE_HTTP_TRAFFIC_FOR_DOWNLOAD = "DisableHttpTrafficForDownload";
    private static final String ENABLE_OFFLINE_PAGE = "EnableOfflinePage";
    private static final String PAC_FILE_URL = "PACFileURL";
    private static final String SHARED_PREFS_FILE = "myprefers";
    private static final String PRELOADED_BOOKMARK = "preloadedBookmark";
    private static final String PRIVATE_BROWSING = "privateBrowsing";
    private static final String HARDWARE_ACCELERATION = "hardwareAcceleration";
    private static final String AUTOMATICALLY_OPEN_DOWNLOAD_FILES = "AutomaticallyOpenDownloadFiles";
    private static final int APP_THEME_DEFAULT = -1;
    private static final String APP_THEME_CHANGE = "ctxAppTheme";
    private static final String SHOW_DARK_MODE_INTRO_DIALOG = "showDarkModeIntroDialog";
    private static final String ANALYTICS_DETAIL_POLICY = "AnalyticsDetail";
    private static final String ANALYTICS_DETAIL_DISABLED = "AnalyticsDetail_Disabled_";
    private static final String ANALYTICS_DETAIL_COMPLETE = "AnalyticsDetailComplete";
    private static final String ANALYTICS_DETAIL_ANONYMOUS = "AnalyticsDetailAnonymous";
    private static final String MIGRATE_TO_PLAY_STORE_GRACE_PERIOD = "MigrateToPlayStoreGracePeriod";
    private static final String ENABLE_MIGRATE_TO_PLAY_STORE_GUIDE = "EnableMigrateToPlayStoreGuide";
    private static final int MIGRATE_TO_PLAY_STORE_GRACE_PERIOD_DEFAULT = 72;
    private static final boolean MIGRATE_TO_PLAY_STORE_ENABLE_DEFAULT = false;
    private static final String IS_NOTIFICATION_PERMISSION_SHOWN = "is_notification_permission_shown";
    private static final String FORCE_DARK_ENABLED = "forceDarkEnabled";
	private static final String IS_MANAGED = "Is App Managed";
	private static final String INSTALLER_PACKAGE = "Installer package";
	private static final String USER_AGENT = "User Agent";
	/**
	 * Static so the nested handlers and static helpers can reach the application context; it stays
	 * null until ctx_onCreate assigns it.
	 */
	private static Context mContext;
	/**
	 * User's own pop-up choice, loaded from the "popup" preference; isPopupEnabled consults it
	 * only after the user has overridden the policy.
	 */
	private boolean mIsPopupEnabled = false;
	private boolean mPrivateBrowsing = false;
	private boolean mIsMigrateToPlayStoreEnabled = false;
	private int mMigrateToPlayStoreGracePeriod = MIGRATE_TO_PLAY_STORE_GRACE_PERIOD_DEFAULT;
	private SharedPreferences mPrefs;
	private String mShowOption;
	private String mPreloadedBookmark;
	/**
	 * Guards the policy fields that PolicyChangeHandler rewrites, so each field is updated
	 * together with its side effects as one step.
	 */
	private final Object mLockObject = new Object();
	/**
	 * Static and shared with setAnalyticsDetailPolicy; when no policy value is given it stays at
	 * the complete level, which lets getCIDForGoogleAnalytics report a domain.
	 */
	private static String sAnalyticsDetail = ANALYTICS_DETAIL_COMPLETE;
	private boolean mIsDomDisabled = false;
	/**
	 * Starts true, so cookies count as disabled until either the unmanaged branch of ctx_onCreate
	 * or handlePolicyChanges sets the real value.
	 */
	private boolean mIsCookieDisabled = true;
	/**
	 * Defaults to true, so on unmanaged installs isCrashlyticsEnabled depends only on
	 * CrashlyticsUtil, because no policy ever clears it.
	 */
	private boolean mIsCrashlyticsEnabledInMDXPolicy = true;
	private boolean mIsPacFileEnabled = true;
	private boolean mIsMobileSite = true;
	private boolean mIsLocationAccessEnabled = false;
	/**
	 * Receives user-dictionary change messages through the Messenger registered in ctx_onCreate.
	 */
	private UserChangeHandler mUserChangeHandler = new UserChangeHandler();
	/**
	 * Raw value of the block-pop-ups policy; isPopupEnabled inverts it when the user has not
	 * overridden it.
	 */
	private boolean mPolicyValueBlockPopup = false;
	private boolean mIsOfflinePageEnabled = false;
	private boolean mDisableHttpTrafficForDownload = false;
	private boolean mAutomaticallyOpenDownloadFiles = false;
	public static final String FILE_PROVIDER_AUTHORITY = "com.pelvaro.browser.zipfileprovider";

	/**
	 * Redirect URI handed to the SDK's OIDC configuration in ctx_onCreate.
	 */
	private static String OIDC_REDIRECT_URI = "ctxswoidc://oidc-longlivedtoken/login";

    @Override
    public void ctx_onCreate() {
        super.ctx_onCreate();
		// Must come first: the SDK setup below, the static helpers and both handlers all read
		// mContext.
		mContext = citrix.android.app.Application.getApplicationContext(this);

		// initialize must run before getInstance, and the OIDC configuration is applied to that
		// instance before any sign-in can use it.
		MamSdk.initialize(mContext);
		MamSdk mamSdk = MamSdk.getInstance(mContext, null);
		MamSdk.OidcConfig oidcConfig = MamSdk.OidcConfig.builder()
				.redirectURI(OIDC_REDIRECT_URI)
				.build();
		mamSdk.setOidcConfiguration(mContext, oidcConfig);

		// The tunnel is initialised before acceptMVPNTunnelCertificate so that a tunnel
		// certificate can be fetched and trusted before any page loads.
		MvpnInitializer.initialize(mContext);
		CtxLog.initialize(mContext,false);
		acceptMVPNTunnelCertificate();

		// Log init time parameters
		String isAppManaged = Boolean.toString(MDXApplication.isManaged(this));
		String installerPackage = PackageManager.getInstallerPackageName(citrix.android.app.Application.getPackageManager(this), citrix.android.app.Application.getPackageName(this));
		Log.i(TAG, "Is App Managed = " + isAppManaged);
		Log.i(TAG, "Installer package = " + installerPackage);
		Log.i(TAG, "User Agent = " + Util.getUserAgentString(true));
		// The same values are also attached as log attributes, so later log output carries the
		// managed state, installer and user agent.
		CtxLog.setAttribute(IS_MANAGED, isAppManaged);
		CtxLog.setAttribute(INSTALLER_PACKAGE, installerPackage);
		CtxLog.setAttribute(USER_AGENT, Util.getUserAgentString(true));

        Log.i(TAG, "Version_Code : 29010390, MDX_VERSION : Release_25.1.0-+, IS_PRODUCTION_BUILD : true, WORXMEDIA_VERSION : Release_25.1.0-+, VIEWCERTIFICATE_VERSION : Release_25.1.0-+, SECUREAPPSCOMMON_VERSION : Release_25.1.0-+");

		// mPrefs must exist before the next line reads "popup"; on a shared device it selects the
		// per-user file.
		initiliaseSharedPreferences();
        // Defaults to true when the user never set the option.
        mIsPopupEnabled = mPrefs.getBoolean("popup", true);
        TNPSHelper.updateVersionInfo(mContext);

        // On a managed install, policies decide cookies and crash reporting. Otherwise crash
        // reporting follows CrashlyticsUtil alone and cookies are switched on.
        if (MDXProvider.isThisAppWrapped(this) || MdxWorx.isManaged()) {
            handlePolicyChanges();
        } else {
            // do work here if the app is not managed
            if (isCrashlyticsEnabled()) {
                Util.startCrashlytics(mContext);
            }
            // Keeps isCookieEnabled consistent with the CookieManager setting applied on the next
            // line.
            mIsCookieDisabled = false;
            enableCookies(true);
        }

		Log.d(TAG, "Is shared device = " + Util.isSharedDevice(citrix.android.app.Application.getApplicationContext(this)));
        // The in-memory show option always starts as the list view. writeShowBookmarkOption
        // persists it but is not read back here.
        mShowOption = BOOKMARK_LIST;
        // An empty string means no preloaded bookmark was chosen.
        mPreloadedBookmark = mPrefs.getString(PRELOADED_BOOKMARK, "");
        // Private browsing starts off in each new process, whatever writePrivateBrowsing stored
        // before.
        mPrivateBrowsing = false;


		// One receiver handles policy changes, revocation or unenrolment, and selective wipe
		// broadcasts.
		IntentFilter filter = new IntentFilter();
		filter.addAction(POLICY_CHANGE_ACTION);
		filter.addAction(MDM_REVOKED);
		filter.addAction(MDM_SELECTIVE_WIPE);
		// From Android 14 on, a runtime-registered receiver must declare an exported flag. These
		// actions arrive from another package, so RECEIVER_EXPORTED is used.
		if (Util.isAndroidUpsideDownCakeOrAbove()) {
			citrix.android.app.Application.registerReceiver(this, new PolicyChangeReceiver(), filter, RECEIVER_EXPORTED);
		} else {
			citrix.android.app.Application.registerReceiver(this, new PolicyChangeReceiver(), filter);
		}
        UrlRestriction.setBlockPage(citrix.android.app.Application.getString(this, R.string.blocked_page_url));
		WorxViewInitializer.initialize(citrix.android.app.Application.getApplicationContext(this), new WorxViewCallback());

		MDXProvider.setUserAgent(this, null, Util.getUserAgentString(true));
		// Puts the quit component back to its default enabled state, undoing a disable from
		// restartApp in an earlier process.
		resetApp(mContext);

		// Listen for user changes in the MDX user dictionary.
		boolean isRegisteredWithMDX = MDXDictionary.startNotification(this, "MDXUserDictionary", new Messenger(mUserChangeHandler));
		Log.d(TAG, "Is app registered with MDX: " + isRegisteredWithMDX);

		Util.scheduleFeatureFlagWorker(this);
		LDJobService.schedule(this);
		UserAlert.initialize(this);
		// User properties are sent only for managed installs with analytics allowed, because they
		// describe policy values.
		if((MDXProvider.isThisAppWrapped(this) || MdxWorx.isManaged()) && isGoogleAnalyticsEnabled()) {
			sendGA4UserProperty();
		}
		// Creates the downloads channel at low importance and the default channel at default
		// importance, so that notifications posted later have a channel.
		Util.createNotificationChannel(this,
				citrix.android.content.Context.getString(mContext, R.string.strDownloads),
				Util.getDownloadNotificationChannelId(),
				NotificationManager.IMPORTANCE_LOW);
		Util.createNotificationChannel(this,
				citrix.android.content.Context.getString(mContext, R.string.default_notifications_channel_name),
				Util.getDefaultNotificationChannelId(),
				NotificationManager.IMPORTANCE_DEFAULT);
		// Removes a tunnel notification that may still be showing from an earlier run.
		cancelTunnelExpiredNotification();
		// The WebView timers follow the activities through this application's callbacks.
		registerActivityLifecycleCallbacks(this);
	}

	/**
	 * Adds the tunnel's certificate, when one exists, to the accepted set of
	 * SSLCertificateManager. With no certificate, nothing is added.
	 */
	private void acceptMVPNTunnelCertificate() {
		X509Certificate certificate = MicroVPNSDK.getTunnelCertificate(this);
		if (certificate != null) {
			SslCertificate sslCertificate = new SslCertificate(certificate);
			SSLCertificateManager.getInstance().addAcceptedCertificate(sslCertificate);
		}
	}

	/**
	 * On a shared device the preference file is named after the current user, so each user gets
	 * separate settings. Otherwise the fixed file is used.
	 */
	private void initiliaseSharedPreferences() {
		if (Util.isSharedDevice(citrix.android.app.Application.getApplicationContext(this))) {
			mPrefs = citrix.android.app.Application.getSharedPreferences(this, Util.getCurrentUser(citrix.android.app.Application.getApplicationContext(this)), MODE_PRIVATE);
		} else {
			mPrefs = citrix.android.app.Application.getSharedPreferences(this, SHARED_PREFS_FILE, MODE_PRIVATE);
		}
	}

    /**
     * Disables AppQuitProvider with flags 0, which omits DONT_KILL_APP, so the platform may stop
     * the app's process. A missing package is only logged.
     */
    public static void restartApp(Context context) {
        try {
			ComponentName componentName = new ComponentName(citrix.android.content.Context.createPackageContext(context, citrix.android.content.Context.getPackageName(context), 0), AppQuitProvider.class);
			PackageManager.setComponentEnabledSetting(citrix.android.content.Context.getPackageManager(context), componentName, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Returns AppQuitProvider to its default state with DONT_KILL_APP, so the running process
     * survives. Both lookup and argument errors are only logged.
     */
    public static void resetApp(Context context) {
		try {
			ComponentName componentName = new ComponentName(citrix.android.content.Context.createPackageContext(context, citrix.android.content.Context.getPackageName(context), 0), AppQuitProvider.class);
			PackageManager.setComponentEnabledSetting(citrix.android.content.Context.getPackageManager(context), componentName, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, android.content.pm.PackageManager.DONT_KILL_APP);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			Log.d(TAG, e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			Log.d(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * CookieManager is a process-wide singleton, so this switches cookie acceptance for every
	 * WebView at once.
	 */
	public void enableCookies(boolean enable) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(enable);
    }

    /**
     * Reads each policy once, applies its effect and then registers the same handler for each
     * policy name, so later changes go through PolicyChangeHandler. It must run after mPrefs is
     * set, because it writes the migration timestamp.
     */
    public void handlePolicyChanges() {
        Messenger messenger = new Messenger(new PolicyChangeHandler(this));
        MDXPolicy mdx = new MDXPolicy(this);

        // TabsCache takes the inverse: a disabled-storage policy of true turns local storage off.
        mIsDomDisabled = mdx.getBoolean(DISABLE_HTML5_LOCAL_STORAGE);
        TabsCache.instance().enableHtml5LocalStorage(!mIsDomDisabled);
        Log.d(TAG, "Is HTML5 local storage disabled " + mIsDomDisabled);

        mIsCookieDisabled = mdx.getBoolean(DISABLE_COOKIES);
        Log.d(TAG, "Are cookies disabled " + mIsCookieDisabled);

        // The policy disables location, so the stored flag is its negation.
        mIsLocationAccessEnabled = !mdx.getBoolean("DisableLocation");
        Log.d(TAG, "Is location access enabled " + mIsLocationAccessEnabled);

        mPolicyValueBlockPopup = mdx.getBoolean(POLICY_BLOCK_POPUP);
        Log.d(TAG, "Are pop-ups enabled " + mPolicyValueBlockPopup);

        // Crash reporting starts only if both the policy and CrashlyticsUtil allow it.
        mIsCrashlyticsEnabledInMDXPolicy = mdx.getBoolean(POLICY_ENABLE_CRASHLYTICS);
        if (isCrashlyticsEnabled()) {
            Util.startCrashlytics(this);
        }else{
            Log.d(TAG, "Crashlytics disabled, mIsCrashlytics value is "+mIsCrashlyticsEnabledInMDXPolicy);
        }

        // Cookie acceptance is switched off before existing cookies are cleared, so none are
        // stored again in between.
        enableCookies(!mIsCookieDisabled);
        if (mIsCookieDisabled) {
            Cleanup.clearCookies();
        }

        // An empty value means the policy is unset, so the default (false) applies instead of
        // reading it as a boolean.
        if (Util.isNullOrEmptyString(mdx.getString(ENABLE_MIGRATE_TO_PLAY_STORE_GUIDE))) {
            mIsMigrateToPlayStoreEnabled = MIGRATE_TO_PLAY_STORE_ENABLE_DEFAULT;
        } else {
            mIsMigrateToPlayStoreEnabled = mdx.getBoolean(ENABLE_MIGRATE_TO_PLAY_STORE_GUIDE);
        }
        // The first time the guide is enabled, the current time is recorded once. A non-zero
        // stored time is kept, so the grace period counts from the first enablement.
        if (mIsMigrateToPlayStoreEnabled && getPrefsInstance().getLong("migrate_to_play_store_policy_time", 0) == 0) {
            getPrefsInstance().edit().putLong("migrate_to_play_store_policy_time", System.currentTimeMillis()).apply();
        }

        // An unset grace period falls back to 72. Any set value is read as an int.
        if (Util.isNullOrEmptyString(mdx.getString(MIGRATE_TO_PLAY_STORE_GRACE_PERIOD))) {
            mMigrateToPlayStoreGracePeriod = MIGRATE_TO_PLAY_STORE_GRACE_PERIOD_DEFAULT;
        } else {
            mMigrateToPlayStoreGracePeriod = mdx.getInt(MIGRATE_TO_PLAY_STORE_GRACE_PERIOD);
        }
        Log.d(TAG, "Migrate to play store grace period: " + mMigrateToPlayStoreGracePeriod);

        // Sets the shared analytics level first, so toggleGAEventsFlag sees the new level.
        setAnalyticsDetailPolicy(mdx.getString(ANALYTICS_DETAIL_POLICY));
        AnalyticsHelper.toggleGAEventsFlag(mContext);

        // The PAC file counts as enabled whenever any URL is given. For example, "" gives false
        // and any non-empty URL gives true.
        mIsPacFileEnabled = !Util.isNullOrEmptyString(mdx.getString(PAC_FILE_URL));
        Log.d(TAG, "Is PAC File Enabled: " + mIsPacFileEnabled);

		// An unset value leaves the field at its previous value, which is false on first run.
		if(!Util.isNullOrEmptyString(mdx.getString(ENABLE_OFFLINE_PAGE))) {
			mIsOfflinePageEnabled = mdx.getBoolean(ENABLE_OFFLINE_PAGE);
		}
		Log.d(TAG, "Are Offline Pages Enabled " + mIsOfflinePageEnabled);

		if (!Util.isNullOrEmptyString(mdx.getString(DISABLE_HTTP_TRAFFIC_FOR_DOWNLOAD))) {
			mDisableHttpTrafficForDownload = mdx.getBoolean(DISABLE_HTTP_TRAFFIC_FOR_DOWNLOAD);
		}
		Log.d(TAG, "Is Disable HTTP Traffic Policy Enabled " + mDisableHttpTrafficForDownload);

        // Registers this handler for each of the eleven policy names. Each registration delivers
        // changes as messages carrying policyName and newValue.
        MDXPolicies.setPolicyChangeMessenger(this, ANALYTICS_DETAIL_POLICY, messenger);
        MDXPolicies.setPolicyChangeMessenger(this, DISABLE_HTML5_LOCAL_STORAGE, messenger);
        MDXPolicies.setPolicyChangeMessenger(this, DISABLE_COOKIES, messenger);
        MDXPolicies.setPolicyChangeMessenger(this, "DisableLocation", messenger);
        MDXPolicies.setPolicyChangeMessenger(this, POLICY_BLOCK_POPUP, messenger);
        MDXPolicies.setPolicyChangeMessenger(this, POLICY_ENABLE_CRASHLYTICS, messenger);
        MDXPolicies.setPolicyChangeMessenger(this, MIGRATE_TO_PLAY_STORE_GRACE_PERIOD, messenger);
        MDXPolicies.setPolicyChangeMessenger(this, ENABLE_MIGRATE_TO_PLAY_STORE_GUIDE, messenger);
        MDXPolicies.setPolicyChangeMessenger(this, PAC_FILE_URL, messenger);
		MDXPolicies.setPolicyChangeMessenger(this, ENABLE_OFFLINE_PAGE, messenger);
		MDXPolicies.setPolicyChangeMessenger(this, DISABLE_HTTP_TRAFFIC_FOR_DOWNLOAD, messenger);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public String getShowOption() {
        return mShowOption;
    }

	/**
	 * Both checks must pass; a policy value of false turns reporting off even when CrashlyticsUtil
	 * allows it.
	 */
	public boolean isCrashlyticsEnabled() {
		return CrashlyticsUtil.isCrashlyticsEnabled(mContext) && mIsCrashlyticsEnabledInMDXPolicy;
	}

    // returns if enabled or disabled.
    // if the user has not overridden it, the policy decides.
    public boolean isPopupEnabled() {
        // Example: with the policy blocking pop-ups and no override, this returns false. After
        // writePopupOption(true), it returns true whatever the policy says.
        if (mPrefs.getBoolean("popup_policy_overridden", false)) {
            // enable/disable using menu option
            return mIsPopupEnabled;
        } else {
            // enable/disable using mdx security policy
            return !mPolicyValueBlockPopup;
        }
    }

    /**
     * Stores the current show option under the BOOKMARK_PREFS key. Asynchronous apply means the
     * write may finish after this returns.
     */
    public void writeShowBookmarkOption() {
        Editor edit = mPrefs.edit();
        edit.putString(BOOKMARK_PREFS, mShowOption);
        edit.apply();
    }

    public void setShowOption(String showOption) {
        mShowOption = showOption;
    }

    /**
     * Marks the policy as overridden for good; no method here clears that flag, so later policy
     * changes no longer affect isPopupEnabled.
     */
    public void writePopupOption(boolean isEnabled) {
        mIsPopupEnabled = isEnabled;
        Editor edit = mPrefs.edit();
        edit.putBoolean("popup_policy_overridden", true);
        edit.putBoolean("popup", isEnabled);
        edit.apply();
    }

    public String getPreloadedBookmark() {
        return mPreloadedBookmark;
    }

	public void setAppTheme(int value) {
		Editor edit = mPrefs.edit();
		edit.putInt(APP_THEME_CHANGE, value);
		edit.apply();
	}

	/**
	 * Returns -1 (system default) when no theme was ever set.
	 */
	public int getAppTheme() {
		return mPrefs.getInt(APP_THEME_CHANGE, APP_THEME_DEFAULT);
	}

	public void setShowDarkModeIntroDialog(boolean showDarkModeIntroDialog) {
		Editor edit = mPrefs.edit();
		edit.putBoolean(SHOW_DARK_MODE_INTRO_DIALOG, showDarkModeIntroDialog);
		edit.apply();
	}

	/**
	 * Defaults to true, so the intro dialog shows until something stores false.
	 */
	public boolean getShowDarkModeIntroDialog() {
		return mPrefs.getBoolean(SHOW_DARK_MODE_INTRO_DIALOG, true);
	}

	public void setForceDarkEnabled(boolean enable) {
		Editor edit = mPrefs.edit();
		edit.putBoolean(FORCE_DARK_ENABLED, enable);
		edit.apply();
	}

	public boolean getForceDarkEnabled() {
		return mPrefs.getBoolean(FORCE_DARK_ENABLED, false);
	}

	/**
	 * Updates both the stored and in-memory value, then reports whether a bookmark is set as
	 * "TRUE" or "FALSE". For example, an empty name sends "FALSE".
	 */
	public void writePreloadedBookmark(String name) {
        Editor edit = mPrefs.edit();
        edit.putString(PRELOADED_BOOKMARK, name);
        edit.apply();
        mPreloadedBookmark = name;
        AnalyticsHelper.sendUserProperty(this, "WorxWebPreLoadBookmarks", String.valueOf(!Util.isNullOrEmptyString(name)).toUpperCase(Locale.ENGLISH));
    }

    /**
     * Returns only the in-memory value, which ctx_onCreate resets to false.
     */
    public boolean getPrivateBrowsing() {
        return mPrivateBrowsing;
    }

    public void writePrivateBrowsing(boolean isEnabled) {
        mPrivateBrowsing = isEnabled;
        Editor edit = mPrefs.edit();
        edit.putBoolean(PRIVATE_BROWSING, isEnabled);
        edit.apply();
    }

	public void setIsNotificationPermissionShown(boolean isNotificationPermissionShown) {
		Editor edit = mPrefs.edit();
		edit.putBoolean(IS_NOTIFICATION_PERMISSION_SHOWN, isNotificationPermissionShown);
		edit.apply();
	}

	/**
	 * Defaults to false until setIsNotificationPermissionShown stores true.
	 */
	public boolean getIsNotificationPermissionShown() {
		return mPrefs.getBoolean(IS_NOTIFICATION_PERMISSION_SHOWN, false);
	}

	public void writeHardwareAcceleration(boolean isEnabled) {
        Editor edit = mPrefs.edit();
        edit.putBoolean(HARDWARE_ACCELERATION, isEnabled);
        edit.apply();
    }

	public void writeAutomaticallyOpenDownloadFiles(boolean isEnabled) {
		Editor edit = mPrefs.edit();
		edit.putBoolean(AUTOMATICALLY_OPEN_DOWNLOAD_FILES, isEnabled);
		edit.apply();
	}

    /**
     * Null or empty input falls back to the complete level; other input is trimmed, so "
     * AnalyticsDetailAnonymous " becomes "AnalyticsDetailAnonymous". It is static and reports the
     * new level through the static context.
     */
    private static void setAnalyticsDetailPolicy(String policyValue) {
        sAnalyticsDetail = (Util.isNullOrEmptyString(policyValue)) ? ANALYTICS_DETAIL_COMPLETE : policyValue.trim();
        AnalyticsHelper.sendUserProperty(getCurrentApplicationContext(), "AnalyticsDetails", sAnalyticsDetail);
    }

    /**
     * All five checks must pass. The level comparison ignores case, so a policy value differing
     * only in letter case still matches ANALYTICS_DETAIL_DISABLED.
     */
    public boolean isGoogleAnalyticsEnabled() {
        return !Util.isFedRampCustomer(mContext)
                && !sAnalyticsDetail.equalsIgnoreCase(ANALYTICS_DETAIL_DISABLED)
                && !Util.disableGABasedOnClientProperty(mContext)
                && !BaiduStoreHelper.isAppInstalledFromBaiduStore()
                && !Util.isUserInEU();
	}

	public boolean isDomEnabled() {
		return !mIsDomDisabled;
	}

	public boolean isCookieEnabled() {
		return !mIsCookieDisabled;
	}


    // Used to get the current application context
    // may return null if context is not initialized
    public static Context getCurrentApplicationContext() {
        return mContext;
    }

	public boolean isLocationAccessEnabled() {
		return mIsLocationAccessEnabled;
	}

	public View getAppSpecificView(Context context) {
		ImageView logo = new ImageView(context);
		logo.setImageResource(R.drawable.ic_sw_wordmark_white_svg);
		return logo;
	}

	public Drawable getAppSpecificDrawable(Context context) {
		return Util.getDrawable(context, R.drawable.activationscreen_secureweb);
	}

	/**
	 * Runs AppCleanerTask with the given context when the app becomes managed.
	 */
	public void onTransitionToManaged(Context context) {
		AppCleanerTask task = new AppCleanerTask(context);
		task.execute();
	}

    /**
     * Callers share this instance, so edits made through it land in the same file that the getters
     * here read.
     */
    public SharedPreferences getPrefsInstance() {
        return mPrefs;
    }

    public boolean isMigrationGuideOn() {
        return mIsMigrateToPlayStoreEnabled;
    }

    public int getMigrationGracePeriod() {
        return mMigrateToPlayStoreGracePeriod;
    }

    public boolean isOfflinePageEnabled() {
        return mIsOfflinePageEnabled;
    }

    public boolean disableHttpTraffic() {
        return mDisableHttpTrafficForDownload;
    }

    /**
     * The stored preference wins; when it is absent, the field's default of false is returned.
     */
    public boolean isAutomaticallyOpenDownloadFiles() {
		return mPrefs.getBoolean(AUTOMATICALLY_OPEN_DOWNLOAD_FILES, mAutomaticallyOpenDownloadFiles);
	}
      
    /**
     * Boolean values are sent upper-cased with Locale.ENGLISH, so true becomes "TRUE" on any
     * device locale. IsPopUpDisabled reflects the user override, while BlockPopUps reports the raw
     * policy.
     */
    public void sendGA4UserProperty() {
        AnalyticsHelper.sendUserProperty(mContext,"CID", getCIDForGoogleAnalytics(mContext));
        AnalyticsHelper.sendUserProperty(mContext,"BlockPopUps", String.valueOf(getmPolicyValueBlockPopup()).toUpperCase(Locale.ENGLISH));
        AnalyticsHelper.sendUserProperty(mContext,"DisableHTML5LOCALSTORAGE", String.valueOf(!isDomEnabled()).toUpperCase(Locale.ENGLISH));
        AnalyticsHelper.sendUserProperty(mContext,"DisableCookies", String.valueOf(!isCookieEnabled()).toUpperCase(Locale.ENGLISH));
        AnalyticsHelper.sendUserProperty(mContext,"AnalyticsDetails", getsAnalyticsDetail() );
        AnalyticsHelper.sendUserProperty(mContext,"PACFileURL", String.valueOf(isPacFileEnabled()).toUpperCase(Locale.ENGLISH));
        AnalyticsHelper.sendUserProperty(mContext,"DisableLocation", String.valueOf(!isLocationAccessEnabled()).toUpperCase(Locale.ENGLISH));
        AnalyticsHelper.sendUserProperty(mContext,"EnableOfflinePage", String.valueOf(isOfflinePageEnabled()).toUpperCase(Locale.ENGLISH));
        AnalyticsHelper.sendUserProperty(mContext,"DisableHTTPTraffic", String.valueOf(disableHttpTraffic()).toUpperCase(Locale.ENGLISH));
        AnalyticsHelper.sendUserProperty(mContext,"IsPopUpDisabled", String.valueOf(!isPopupEnabled()).toUpperCase(Locale.ENGLISH));
        AnalyticsHelper.sendUserProperty(mContext,"IsSecureMailConfigured", String.valueOf(Util.isSecureMailInstalled(this)).toUpperCase(Locale.ENGLISH));
    }


    /**
     * Any level other than complete (compared ignoring case) gives "Anonymous Company ID". At the
     * complete level, the domain of the user's email is used, or "Could Not Compute" when no
     * domain can be derived.
     */
    public String getCIDForGoogleAnalytics(Context context) {
        String CID;
        if (!getsAnalyticsDetail().equalsIgnoreCase(ANALYTICS_DETAIL_COMPLETE)) {
            CID = "Anonymous Company ID";
        } else {
            String userBundleId = Util.getEmailAddress(context);
            String domain = Util.getDomainFromEmail(userBundleId);
            if (!TextUtils.isEmpty(domain)) {
                CID = domain;
            } else {
                CID = "Could Not Compute";
            }
        }
        return CID;
    }

    public boolean getmPolicyValueBlockPopup(){
        return mPolicyValueBlockPopup;
    }

    public String getsAnalyticsDetail(){
        return sAnalyticsDetail;
    }

    public boolean isPacFileEnabled(){
        return mIsPacFileEnabled;
    }

	/**
	 * Supplies WorxView with random bytes from SecurityUtils and with the app's file provider
	 * authority string.
	 */
	class WorxViewCallback implements WorxView.WorxViewCallback {
		@Override
		public byte[] getRandomBytes() {
			return SecurityUtils.getRandomBytes(citrix.android.app.Application.getApplicationContext(MobileBrowserApplication.this));
		}

		@Override
		public String getFileProviderAuthority() {
			return MobileBrowserApplication.FILE_PROVIDER_AUTHORITY;
		}
	}

	private void cancelTunnelExpiredNotification() {
		// The fixed ID must match the one used when the tunnel notification is posted, or this
		// cancel has no effect.
		int tunnelExpiredNotificationId = 2;
		NotificationManager notificationManager = (NotificationManager) citrix.android.content.Context.getSystemService(mContext, Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(tunnelExpiredNotificationId);
	}

    /**
     * Holds the application weakly, so queued policy messages do not keep it reachable. A message
     * arriving after collection is dropped.
     */
    static class PolicyChangeHandler extends Handler {
        WeakReference<MobileBrowserApplication> mBrowserApp;

        public PolicyChangeHandler(MobileBrowserApplication browserApp) {
            mBrowserApp = new WeakReference<>(browserApp);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String policyName = bundle.getString("policyName");
            String newValString = bundle.getString("newValue");
            // Boolean.parseBoolean gives true only for "true" in any case; null, empty or other
            // text gives false.
            boolean newVal = Boolean.parseBoolean(newValString);

			MobileBrowserApplication app = mBrowserApp.get();
			if (app != null) {
				// Each branch updates its field under mLockObject and, for most policies, reports
				// the new value as an upper-case user property.
				if (DISABLE_HTML5_LOCAL_STORAGE.equals(policyName)) {
					synchronized (app.mLockObject) {
						TabsCache.instance().enableHtml5LocalStorage(!newVal);
						app.mIsDomDisabled = newVal;
						AnalyticsHelper.sendUserProperty(getCurrentApplicationContext(),"DisableHTML5LOCALSTORAGE", String.valueOf(app.mIsDomDisabled).toUpperCase(Locale.ENGLISH));
					}
				} else if (DISABLE_COOKIES.equals(policyName)) {
					// Same order as in handlePolicyChanges: store the flag, set acceptance, then
					// clear cookies only when they are now disabled.
					synchronized (app.mLockObject) {
						app.mIsCookieDisabled = newVal;
						app.enableCookies(!newVal);
						if (newVal) {
							Cleanup.clearCookies();
						}
						AnalyticsHelper.sendUserProperty(getCurrentApplicationContext(),"DisableCookies", String.valueOf(app.mIsCookieDisabled).toUpperCase(Locale.ENGLISH));
					}
				} else if ("DisableLocation".equals(policyName)) {
					synchronized (app.mLockObject) {
						// The policy disables location, so enabled is its negation; the reported
						// property is the disabled value again.
						app.mIsLocationAccessEnabled = !newVal;
						AnalyticsHelper.sendUserProperty(getCurrentApplicationContext(), "DisableLocation", String.valueOf(!app.mIsLocationAccessEnabled).toUpperCase(Locale.ENGLISH));
					}
				} else if (POLICY_BLOCK_POPUP.equals(policyName)) {
					synchronized (app.mLockObject) {
						app.mPolicyValueBlockPopup = newVal;
						AnalyticsHelper.sendUserProperty(getCurrentApplicationContext(), "BlockPopUps", String.valueOf(app.mPolicyValueBlockPopup).toUpperCase(Locale.ENGLISH));
					}
				} else if (POLICY_ENABLE_CRASHLYTICS.equals(policyName)) {
					synchronized (app.mLockObject) {
						// Only the flag changes here; crash reporting is not started or stopped
						// until isCrashlyticsEnabled is next checked.
						app.mIsCrashlyticsEnabledInMDXPolicy = newVal;
					}
				} else if (ENABLE_MIGRATE_TO_PLAY_STORE_GUIDE.equals(policyName)) {
					synchronized (app.mLockObject) {
						app.mIsMigrateToPlayStoreEnabled = newVal;
						// Like handlePolicyChanges, this records the first enable time only when
						// none is stored.
						if (newVal && app.getPrefsInstance().getLong("migrate_to_play_store_policy_time", 0) == 0) {
							app.getPrefsInstance().edit().putLong("migrate_to_play_store_policy_time", System.currentTimeMillis()).apply();
						}
					}
				} else if (MIGRATE_TO_PLAY_STORE_GRACE_PERIOD.equals(policyName)) {
					synchronized (app.mLockObject) {
						// Unlike the boolean policies, this reads the raw string. For example,
						// "48" gives 48, while null or empty restores 72.
						if (!Util.isNullOrEmptyString(newValString)) {
							app.mMigrateToPlayStoreGracePeriod = Integer.parseInt(newValString);
						} else {
							app.mMigrateToPlayStoreGracePeriod = MIGRATE_TO_PLAY_STORE_GRACE_PERIOD_DEFAULT;
						}
					}
				} else if (ANALYTICS_DETAIL_POLICY.equals(policyName)) {
					synchronized (app.mLockObject) {
						// Sets the static level, then refreshes the analytics event flag so it
						// follows the new level.
						setAnalyticsDetailPolicy(newValString);
						AnalyticsHelper.toggleGAEventsFlag(mContext);
					}
				} else if (PAC_FILE_URL.equals(policyName)) {
					synchronized (app.mLockObject) {
						// The new value is the URL itself; any non-empty URL enables the PAC file.
						app.mIsPacFileEnabled = !Util.isNullOrEmptyString(newValString);
						AnalyticsHelper.sendUserProperty(getCurrentApplicationContext(),"PACFileURL", String.valueOf(app.mIsPacFileEnabled).toUpperCase(Locale.ENGLISH));
					}
				} else if (ENABLE_OFFLINE_PAGE.equals(policyName)) {
					synchronized (app.mLockObject) {
						app.mIsOfflinePageEnabled = newVal;
						AnalyticsHelper.sendUserProperty(getCurrentApplicationContext(),"EnableOfflinePage", String.valueOf(app.mIsOfflinePageEnabled).toUpperCase(Locale.ENGLISH));
					}
				} else if(DISABLE_HTTP_TRAFFIC_FOR_DOWNLOAD.equals(policyName)) {
					synchronized (app.mLockObject) {
						app.mDisableHttpTrafficForDownload = newVal;
						AnalyticsHelper.sendUserProperty(getCurrentApplicationContext(),"DisableHTTPTraffic", String.valueOf(app.mDisableHttpTrafficForDownload).toUpperCase(Locale.ENGLISH));
					}
				}
			}
        }
    }

	/**
	 * On DICTIONARY_CHANGED, an empty current user means log-off: it cancels every notification
	 * and clears all data. A non-empty user calls restartApp, which disables AppQuitProvider.
	 * Other message types are ignored.
	 */
	static class UserChangeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DictionaryStore.DICTIONARY_CHANGED) {
				String user = Util.getCurrentUser(mContext);
				Log.d(TAG, "Dictionary changed called");
				if (TextUtils.isEmpty(user)) {
					NotificationManager nMgr = (NotificationManager)
							citrix.android.content.Context.getSystemService(mContext, Context.NOTIFICATION_SERVICE);
					nMgr.cancelAll();
					Cleanup.clearEntireData(null);
					Log.d(TAG, "User logged off = " + Util.getCurrentUser(mContext));
				} else {
					Log.d(TAG, "New user logged-in = " + Util.getCurrentUser(mContext));
					MobileBrowserApplication.restartApp(mContext);
				}
			}
		}
	}

	/**
	 * Required by ActivityLifecycleCallbacks; only resume and pause do any work.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {
		// WebView timers are process-wide, so resuming them through any WebView object restarts
		// them for every WebView when an activity comes to the front.
		WebView webView = WebView.createObject(activity);
		webView.resumeTimers();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Pausing on every activity pause stops JavaScript timers in all WebViews while no
		// activity is in front, until the next resume restarts them.
		WebView webView = WebView.createObject(activity);
		webView.pauseTimers();
	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}
}

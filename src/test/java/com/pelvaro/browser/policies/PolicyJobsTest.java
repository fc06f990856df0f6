package com.pelvaro.browser.policies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.os.Bundle;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

import com.pelvaro.browser.AppQuitProvider;
import com.pelvaro.browser.MigrationBaseActivityImpl;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.PreferenceExporterActivity;
import com.pelvaro.browser.PreferencesActivity;
import com.pelvaro.browser.R;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.bookmark.PolicyAsyncUpdaterThread;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.common.util.Utilities;
import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.managers.ErrorManager;
import com.pelvaro.stubs.agent.MamAgentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The managed-app policies as the browser reads them from the enrolment agent and applies them. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class PolicyJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<WebViewActivity> mController;
    private MamAgentProvider mAgent;

    @Before
    public void setUp() {
        FeatureFlags.setIsInTestMode(true);
        FeatureFlags.setTestModeReturnValue(false);
        WebViewActivity.setIsInTestMode(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mAgent = Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY);
        Bundle account = new Bundle();
        account.putString("accountType", "MDX");
        mAgent.call("putAccount", null, account);
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        ShadowPausedAsyncTask.reset();
        for (Integer code : ErrorManager.getErrors()) {
            ErrorManager.clearError(code);
        }
        ErrorManager.setHost(null);
    }

    private void putPolicies(String policies) {
        putPoliciesAtTheAgent(policies);
        idle();
    }

    /** The agent takes the policies; the app's change messages wait on the main looper. */
    private void putPoliciesAtTheAgent(String policies) {
        Bundle info = new Bundle();
        info.putString("Policies", "<policies>" + policies + "</policies>");
        mAgent.call("putAppInfo", context.getPackageName(), info);
    }

    /** The app's process starts (again) with the agent and what it holds in place. */
    private MobileBrowserApplication startTheApp() {
        MobileBrowserApplication app = (MobileBrowserApplication) context;
        app.onCreate();
        return app;
    }

    private void putCurrentUser(String user) {
        Bundle dictionary = new Bundle();
        dictionary.putString("userId", user);
        Bundle extras = new Bundle();
        extras.putBundle("bundle", dictionary);
        mAgent.call("saveDictionary", "MDXUserDictionary", extras);
        idle();
    }

    private WebViewActivity start() {
        mController = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        return mController.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String load(WebViewActivity activity, String text) {
        AutoCompleteTextView address = activity.getSupportActionBar().getCustomView().findViewById(R.id.urlEditText);
        address.setText(text);
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        return shadowOf(activity.getCurrentWebView()).getLastLoadedUrl();
    }

    /**
     * The main screen is the MDX policy errors' host (its ManagedAppController): coming up first in the process, it
     * checks the device and app state; Check after the agent enables the app closes the dialog. Its permission results
     * reach it.
     */
    @Test
    public void anAppTheAgentDisabledShowsTheDialogOnTheMainScreen() {
        Bundle info = new Bundle();
        info.putString("Policies", "<policies/>");
        info.putSerializable("AppState", MAMAppInfo.AppState.Disabled);
        mAgent.call("putAppInfo", context.getPackageName(), info);
        // a new process: no screen of it has come up yet
        ReflectionHelpers.setStaticField(draleVel.androidx.appcompat.app.AppCompatActivity.class, "deviceChecked", false);
        WebViewActivity activity = start();
        assertEquals(activity, ErrorManager.getHost().getContext());
        assertEquals("This app is disabled.", latestDialogMessage());

        info.putSerializable("AppState", MAMAppInfo.AppState.Enable);
        mAgent.call("putAppInfo", context.getPackageName(), info);
        AlertDialog disabled = ShadowAlertDialog.getLatestAlertDialog();
        disabled.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // the check's progress closed, no dialog again
        assertFalse(disabled.isShowing() || ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // a plain denial (not "don't ask again") of the sign-in broker's permission
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale("", true);
        activity.onRequestPermissionsResult(1234, new String[] {"android.permission.GET_ACCOUNTS"},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Unhandled error code 700.", latestDialogMessage());
    }

    private static String latestDialogMessage() {
        idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aBlockedUrlShowsTheBlockedPageAndAnAllowedOneLoads() {
        putPolicies("<WorxWebURLRestrictions>+http://good.example.test*,-http://*.example.test*</WorxWebURLRestrictions>");
        WebViewActivity activity = start();

        assertEquals(context.getString(R.string.blocked_page_url), load(activity, "http://bad.example.test/"));
        assertEquals("http://good.example.test/", load(activity, "http://good.example.test/"));
        // no pattern matches: allowed by default
        assertEquals("http://other.test/", load(activity, "http://other.test/"));
    }

    /** An empty entry (two commas in a row) makes the restriction invalid as a whole: not even its first entry applies. */
    @Test
    public void aRestrictionWithAnEmptyEntryIsDroppedAsAWhole() {
        putPolicies("<WorxWebURLRestrictions>-http://bad.example.test*,,+http://good.example.test*</WorxWebURLRestrictions>");
        WebViewActivity activity = start();

        assertEquals("http://bad.example.test/", load(activity, "http://bad.example.test/"));
    }

    private String policyBookmarks() {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = context.getContentResolver().query(BookmarkAndFeatureContentProvider.CONTENT_URI,
                new String[]{"label", "url"}, "isPolicyBookmark = 1", null, "label")) {
            while (c.moveToNext()) {
                rows.append(c.getString(0)).append('=').append(c.getString(1)).append(';');
            }
        }
        return rows.toString();
    }

    @Test
    public void preloadedBookmarksBecomeAFolderTreeAndAMalformedListClearsThem() {
        putPolicies("<WorxWebPreloadBookmarks>Work,Intranet,http://intranet.test,,Home,http://home.test</WorxWebPreloadBookmarks>");
        start();
        // the activity's policy fetch started the updater on its own thread; run it here to see it end
        new PolicyAsyncUpdaterThread(context, new com.pelvaro.mdx.sdk.MDXPolicy(context)
                .getString(IWorxWebPolicy.POLICY_PRELOAD_BOOKMARKS)).run();
        assertEquals("Home=http://home.test;Intranet=http://intranet.test;Work=null;", policyBookmarks());
        try (Cursor c = context.getContentResolver().query(BookmarkAndFeatureContentProvider.CONTENT_URI,
                new String[]{"immediateParent"}, "label = ?", new String[]{"Intranet"}, null)) {
            c.moveToFirst();
            assertTrue(c.getInt(0) != 0);
        }

        // not a whole number of folder,label,url triples
        new PolicyAsyncUpdaterThread(context, "Work,Intranet").run();
        assertEquals("", policyBookmarks());
    }

    @Test
    public void hideAllControlsHidesTheBarsAndButtons() {
        putPolicies("<WorxWebUICustomization>WWUX_HideAllControls</WorxWebUICustomization>");
        WebViewActivity activity = start();

        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.getSupportActionBar().getCustomView().findViewById(R.id.urlEditText).getVisibility());
    }

    @Test
    public void aReadOnlyAddressBarIsShownButNotEditable() {
        putPolicies("<WorxWebUICustomization>WWUX_ReadOnlyAddressBar</WorxWebUICustomization>");
        WebViewActivity activity = start();

        View address = activity.getSupportActionBar().getCustomView().findViewById(R.id.urlEditText);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, address.getVisibility());
        assertFalse(address.isEnabled());
    }

    @Test
    public void passwordCachingFollowsThePolicyWhileTheScreenIsOpen() {
        putPolicies("<WorxWebEnableWebPasswordCaching>true</WorxWebEnableWebPasswordCaching>");
        WebViewActivity activity = start();
        assertTrue(activity.getPasswordCachingEnable());

        putPolicies("<WorxWebEnableWebPasswordCaching>false</WorxWebEnableWebPasswordCaching>");
        assertFalse(activity.getPasswordCachingEnable());
    }

    @Test
    public void policyChangedMarksThePoliciesAndAWipeClearsTheData() {
        start();
        context.sendBroadcast(new Intent(PolicyChangeReceiver.POLICY_CHANGE_ACTION));
        idle();
        assertTrue(PolicyManager.getInstance().isPolicyDirty());

        CookieManager.getInstance().setCookie("https://example.org/", "session=abc");
        context.sendBroadcast(new Intent(PolicyChangeReceiver.MDM_SELECTIVE_WIPE));
        idle();
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void thePolicyHomePageOpensAtStart() {
        putPolicies("<WorxWebHomePage>http://portal.example.test/</WorxWebHomePage>");
        WebViewActivity activity = start();

        assertEquals("http://portal.example.test/", shadowOf(activity.getCurrentWebView()).getLastLoadedUrl());
    }

    @Test
    public void aLiveUiCustomizationChangeReachesTheOpenScreen() {
        putPolicies("<WorxWebUICustomization>WWUX_AllControlsVisible</WorxWebUICustomization>");
        WebViewActivity activity = start();
        assertTrue(activity.getSupportActionBar().isShowing());

        putPolicies("<WorxWebUICustomization>WWUX_HideAllControls</WorxWebUICustomization>");
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void startUpPoliciesAreAppliedWhenTheAppStartsAndFollowLiveChanges() {
        CookieManager.getInstance().setCookie("https://example.org/", "session=abc");
        putPoliciesAtTheAgent("<DisableCookies>true</DisableCookies><DisableHTML5LocalStorage>true</DisableHTML5LocalStorage>"
                + "<DisableLocation>true</DisableLocation><WorxWebBlockPopups>true</WorxWebBlockPopups>"
                + "<WorxWebEnableCrashTelemetry>true</WorxWebEnableCrashTelemetry><AnalyticsDetail>AnalyticsDetailAnonymous</AnalyticsDetail>"
                + "<PACFileURL>http://pac.example.test/proxy.pac</PACFileURL><EnableOfflinePage>true</EnableOfflinePage>"
                + "<DisableHttpTrafficForDownload>true</DisableHttpTrafficForDownload>");
        MobileBrowserApplication app = startTheApp();

        assertFalse(app.isCookieEnabled());
        assertFalse(CookieManager.getInstance().acceptCookie());
        assertFalse(CookieManager.getInstance().hasCookies());
        assertFalse(app.isDomEnabled());
        assertFalse(app.isLocationAccessEnabled());
        assertFalse(app.isPopupEnabled());
        assertTrue(app.isCrashlyticsEnabled());
        assertEquals("AnalyticsDetailAnonymous", app.getsAnalyticsDetail());
        assertTrue(app.isPacFileEnabled());
        assertTrue(app.isOfflinePageEnabled());
        assertTrue(app.disableHttpTraffic());

        // a live change reaches the running app through its PolicyChangeHandler
        putPolicies("<DisableCookies>false</DisableCookies>");
        assertTrue(app.isCookieEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void aNewUserRestartsTheAppAndALogOffWipesTheData() {
        MobileBrowserApplication app = startTheApp();
        PackageManager packages = context.getPackageManager();
        ComponentName quit = new ComponentName(context, AppQuitProvider.class);

        putCurrentUser("alice@example.test");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(quit));
        // the next start sets the component back
        startTheApp();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packages.getComponentEnabledSetting(quit));

        CookieManager.getInstance().setCookie("https://example.org/", "session=abc");
        putCurrentUser("");
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packages.getComponentEnabledSetting(quit));
    }

    @Test
    public void aPolicyHomePageIsReadOnlyInSettings() {
        putPolicies("<WorxWebHomePage>http://portal.example.test/</WorxWebHomePage>");
        WebViewActivity browser = start();
        shadowOf(browser).clickMenuItem(R.id.menuItemSettings);
        Intent settings = shadowOf(browser).getNextStartedActivity()
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesActivity.HomePageSettingFragment.NAME)
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        ActivityController<PreferencesActivity> homePage = Robolectric.buildActivity(PreferencesActivity.class, settings).setup();
        idle();

        EditText url = homePage.get().findViewById(R.id.homepage_url);
        assertEquals("http://portal.example.test/", url.getText().toString());
        assertFalse(url.isEnabled());
        assertFalse(homePage.get().findViewById(R.id.homepage_title).isEnabled());
        homePage.pause().stop().destroy();
    }

    @Test
    public void theMigrationGuideIsStartedOnlyWithinItsPolicyAndGracePeriodAndExportsTheSettings() {
        MobileBrowserApplication app = (MobileBrowserApplication) context;
        assertFalse(app.isMigrationGuideOn());

        putPolicies("<EnableMigrateToPlayStoreGuide>true</EnableMigrateToPlayStoreGuide>"
                + "<MigrateToPlayStoreGracePeriod>3</MigrateToPlayStoreGracePeriod>");
        long since = app.getPrefsInstance().getLong("migrate_to_play_store_policy_time", 0);
        assertTrue(app.isMigrationGuideOn());
        assertTrue(Utilities.getTimeLeftForMigration(app.getMigrationGracePeriod(), since, true) >= 0);

        // as the README says: an explicit intent from inside the app
        ActivityController<MigrationBaseActivityImpl> guide = Robolectric.buildActivity(MigrationBaseActivityImpl.class).setup();
        idle();
        guide.get().findViewById(com.pelvaro.media.R.id.migration_export_settings).performClick();
        ShadowActivity.IntentForResult export = shadowOf(guide.get()).getNextStartedActivityForResult();
        assertEquals(PreferenceExporterActivity.class.getName(), export.intent.getComponent().getClassName());
        assertEquals(1000, export.requestCode);
        guide.pause().stop().destroy();
        assertTrue(app.getPrefsInstance().getLong("last_migration_guide_viewed_time", 0) > 0);

        // the policy withdrawn: the guide is off again
        putPolicies("");
        assertFalse(app.isMigrationGuideOn());
    }
}

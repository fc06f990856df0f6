package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.database.Feature;
import com.pelvaro.browser.homepage.HomePageInfo;
import com.pelvaro.browser.homepage.HomePageProviderHelper;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.launchdarkly.LaunchDarklyFeatures;
import com.pelvaro.common.activitylauncher.PreferredActivityParser;
import com.pelvaro.unleash.ServedFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

/** The settings screen: its headers and the screens and actions they lead to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class PreferencesActivityTest {
    private ActivityController<PreferencesActivity> mController;

    private final MobileBrowserApplication mApp = (MobileBrowserApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        FeatureFlags.setIsInTestMode(true);
        FeatureFlags.setTestModeReturnValue(false);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(BookmarkAndFeatureContentProvider.class, BookmarkAndFeatureContentProvider.AUTHORITY);
        forgetPreferredActivityParser();
        ServedFlags.clear();
    }

    @After
    public void tearDown() throws Exception {
        close();
        ShadowPausedAsyncTask.reset();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        forgetPreferredActivityParser();
        ServedFlags.clear();
    }

    /** The parser is a process-wide singleton holding the first test's files folder. */
    private static void forgetPreferredActivityParser() throws Exception {
        java.lang.reflect.Field instance = PreferredActivityParser.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void close() {
        if (mController != null) {
            mController.pause().stop().destroy();
            mController = null;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One of the settings' screens, opened from the browser's menu item. */
    private PreferencesActivity open(String fragment) {
        return start(settingsFromTheBrowser()
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment)
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true));
    }

    private static int headerPosition(PreferencesActivity activity, int titleRes) {
        ListAdapter headers = activity.getListAdapter();
        for (int i = 0; i < headers.getCount(); i++) {
            if (((PreferenceActivity.Header) headers.getItem(i)).titleRes == titleRes) {
                return i;
            }
        }
        return -1;
    }

    private static void clickHeader(PreferencesActivity activity, int titleRes) {
        shadowOf(activity.getListView()).performItemClick(headerPosition(activity, titleRes));
        idle();
    }

    /** Clicks the view showing the text (a row of an action sheet). */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private PreferencesActivity start(Intent intent) {
        mController = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return mController.get();
    }

    /** The browser's menu item, as the user opens settings. */
    private static Intent settingsFromTheBrowser() {
        ActivityController<WebViewActivity> browser = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(browser.get()).clickMenuItem(R.id.menuItemSettings);
        Intent settings = shadowOf(browser.get()).getNextStartedActivity();
        browser.pause().stop().destroy();
        return settings;
    }

    @Test
    public void settingsOpenOnTheirHeaders() {
        Intent settings = settingsFromTheBrowser();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
        PreferencesActivity activity = start(settings);

        ListAdapter headers = activity.getListAdapter();
        List<Integer> titles = new ArrayList<>();
        for (int i = 0; i < headers.getCount(); i++) {
            titles.add(((PreferenceActivity.Header) headers.getItem(i)).titleRes);
        }
        assertTrue(titles.contains(R.string.advancedSettingsPreference));
        assertTrue(titles.contains(R.string.aboutPreferenceTitle));
        assertTrue(titles.contains(R.string.legalNoticesPreferenceTitle));
        assertTrue(titles.contains(R.string.export_settings_title));
    }

    @Test
    public void theBlockPopUpsSwitchIsWrittenToTheBrowser() {
        MobileBrowserApplication app = (MobileBrowserApplication) RuntimeEnvironment.getApplication();
        app.writePopupOption(true);
        PreferencesActivity activity = start(settingsFromTheBrowser()
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesActivity.AdvancedOptions.NAME)
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true));

        PreferenceFragment options = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        SwitchPreference blockPopUps = (SwitchPreference) options.findPreference(activity.getString(R.string.DisablePopupKey));
        assertFalse(blockPopUps.isChecked());
        blockPopUps.setChecked(true);

        assertFalse(app.isPopupEnabled());
    }

    @Test
    public void theOpenDownloadedFilesSwitchIsShownOnlyWithItsFlagAndWrittenToTheBrowser() throws Exception {
        PreferencesActivity activity = open(PreferencesActivity.AdvancedOptions.NAME);
        String key = activity.getString(R.string.AutomaticallyOpenDownloadFilesKey);
        assertEquals(null, ((PreferenceFragment) activity.getFragmentManager().getFragments().get(0)).findPreference(key));
        close();

        MockWebServer flagService = new MockWebServer();
        ServedFlags.serveOn(mApp, flagService, LaunchDarklyFeatures.Features.AUTOMATICALLY_OPEN_DOWNLOADED_FILES.getKey());
        flagService.shutdown();
        activity = open(PreferencesActivity.AdvancedOptions.NAME);
        SwitchPreference openDownloads = (SwitchPreference) ((PreferenceFragment) activity.getFragmentManager().getFragments().get(0)).findPreference(key);
        assertFalse(openDownloads.isChecked());
        openDownloads.setChecked(true);

        assertTrue(mApp.isAutomaticallyOpenDownloadFiles());
    }

    @Test
    public void theDarkThemeIsAppliedAndKeptForTheNextStart() {
        PreferencesActivity activity = start(settingsFromTheBrowser());
        clickHeader(activity, R.string.app_theme_label);
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.app_theme_dark)));
        idle();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, mApp.getAppTheme());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // the browser's next start applies the kept theme
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        close();
        settingsFromTheBrowser();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void theTypedAddressStaysReadableOnTheMainScreenAfterEachThemeSwitch() {
        for (int theme : new int[] {R.string.app_theme_dark, R.string.app_theme_light}) {
            PreferencesActivity activity = start(settingsFromTheBrowser());
            clickHeader(activity, R.string.app_theme_label);
            assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(theme)));
            idle();
            close();
            ActivityController<WebViewActivity> browser = Robolectric.buildActivity(WebViewActivity.class).setup();
            idle();
            TextView address = browser.get().getSupportActionBar().getCustomView().findViewById(R.id.urlEditText);
            int bar = androidx.core.content.ContextCompat.getColor(browser.get(), R.color.app_actionbar_background_color);
            browser.pause().stop().destroy();
            assertTrue(activity.getString(theme), Math.abs(androidx.core.graphics.ColorUtils.calculateLuminance(address.getCurrentTextColor())
                    - androidx.core.graphics.ColorUtils.calculateLuminance(bar)) > 0.5);
        }
    }

    @Test
    public void theHomePageIsSavedOnLeavingAndDeletedWhenEmptied() {
        PreferencesActivity activity = open(PreferencesActivity.HomePageSettingFragment.NAME);
        ((EditText) activity.findViewById(R.id.homepage_title)).setText("Portal");
        ((EditText) activity.findViewById(R.id.homepage_url)).setText("https://portal.example.test/");
        close();
        idle();
        HomePageInfo saved = HomePageProviderHelper.getHomePage(mApp.getContentResolver());
        assertEquals("Portal", saved.getTitle());
        assertEquals("https://portal.example.test/", saved.getUrl());

        activity = open(PreferencesActivity.HomePageSettingFragment.NAME);
        assertEquals("https://portal.example.test/", ((EditText) activity.findViewById(R.id.homepage_url)).getText().toString());
        ((EditText) activity.findViewById(R.id.homepage_title)).setText("");
        ((EditText) activity.findViewById(R.id.homepage_url)).setText("");
        close();
        idle();
        assertEquals(null, HomePageProviderHelper.getHomePage(mApp.getContentResolver()));
    }

    private int autoSuggestCount() {
        try (Cursor c = mApp.getContentResolver().query(BookmarkAndFeatureContentProvider.AUTOSUGGEST_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void manageDataClearsEachKindOnlyAfterItsConfirmDialog() {
        ContentValues site = new ContentValues();
        site.put("url", "https://visited.example.test/");
        mApp.getContentResolver().insert(BookmarkAndFeatureContentProvider.AUTOSUGGEST_URI, site);
        CookieManager.getInstance().setCookie("https://example.org/", "session=abc");
        WebViewClientBase.sCredentials.put("https://intranet.test", new java.util.HashMap<>(
                java.util.Map.of("realm", new com.pelvaro.util.Credentials("user", "secret", true))));   // a remembered sign-in
        PreferencesActivity activity = open(PreferencesActivity.ClearDataFragment.NAME);

        // cancelled: the cookies stay
        activity.findViewById(R.id.clearCookies).performClick();
        assertEquals("Do you want to clear cookies?", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(CookieManager.getInstance().hasCookies());

        int[] rows = {R.id.clearHistory, R.id.clearCookies, R.id.clearUsernamePassword, R.id.clearCache, R.id.clearAllData};
        int[] done = {R.string.clrd_history, R.string.clrd_cookies, R.string.clrd_username_psswd, R.string.clrd_cache, R.string.clrd_all_data};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(activity.getString(done[i]), ShadowToast.getTextOfLatestToast());
            if (rows[i] == R.id.clearHistory) {
                assertEquals(0, autoSuggestCount());
            } else if (rows[i] == R.id.clearCookies) {
                assertFalse(CookieManager.getInstance().hasCookies());
            } else if (rows[i] == R.id.clearUsernamePassword) {
                assertTrue(WebViewClientBase.sCredentials.isEmpty());
            }
        }
    }

    @Test
    public void aboutShowsTheVersionAndLegalNoticesTheBundledPage() throws Exception {
        PreferencesActivity about = open(PreferencesActivity.About.NAME);
        String version = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionName;
        assertEquals(BuildConfig.VERSION_NAME, version);
        assertTrue(((TextView) about.findViewById(R.id.aboutText)).getText().toString().contains(version));
        close();

        PreferencesActivity legal = open(PreferencesActivity.LegalNotices.NAME);
        assertEquals("file:///android_asset/legal_notice_license.htm",
                shadowOf((WebView) legal.findViewById(R.id.web_view)).getLastLoadedUrl());
        legal.getAssets().open("legal_notice_license.htm").close();
    }

    @Test
    public void thePrivacyPolicyLoadsItsUrlOrSaysItIsOffline() throws Exception {
        String url = mApp.getString(R.string.privacy_policy_html_file_url);
        PreferencesActivity online = open(PreferencesActivity.PrivacyPolicy.NAME);
        assertEquals(url, shadowOf((WebView) online.findViewById(R.id.web_view)).getLastLoadedUrl());
        online.getAssets().open("privacy_policy.html").close();
        close();

        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PreferencesActivity offline = open(PreferencesActivity.PrivacyPolicy.NAME);
        TextView message = offline.findViewById(R.id.privacy_policy_text_view);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().contains(url));
    }

    @Test
    public void theDisabledFeaturesHeaderIsListedOnlyWhileAFeatureIsTurnedOff() throws Exception {
        assertEquals(-1, headerPosition(start(settingsFromTheBrowser()), R.string.header_label_disabled_features_preferences));
        close();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        Feature turnedOff = new Feature();
        turnedOff.setFeatureName(LaunchDarklyFeatures.Features.BLOB_DOWNLOAD.getKey());
        turnedOff.setFeatureValue(false);
        turnedOff.setWasEnabled(true);
        turnedOff.addSaveOps(ops, true);
        mApp.getContentResolver().applyBatch(BookmarkAndFeatureContentProvider.AUTHORITY, ops);
        assertTrue(headerPosition(start(settingsFromTheBrowser()), R.string.header_label_disabled_features_preferences) >= 0);
    }

    @Test
    public void clearDefaultsForgetsTheOpenWithChoices() throws Exception {
        File choices = new File(mApp.getFilesDir(), "preferred_activities.xml");
        Files.write(choices.toPath(), ("<preferred-activities><item component=\"com.example.viewer/.Viewer\">"
                + "<action name=\"android.intent.action.VIEW\"/></item></preferred-activities>").getBytes(StandardCharsets.UTF_8));
        PreferencesActivity activity = start(settingsFromTheBrowser());

        clickHeader(activity, R.string.clearDefaults);
        assertFalse(choices.exists());
        assertEquals(activity.getString(R.string.default_preference_cleared), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, headerPosition(activity, R.string.clearDefaults));
    }
}

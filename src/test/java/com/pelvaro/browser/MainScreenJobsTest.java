package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.tabs.TabsCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.security.IKeyChainAliasCallback;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaro.browser.policies.UrlRestriction;
import com.pelvaro.mdx.managers.PolicyManager;
import com.pelvaro.stubs.agent.MamAgentProvider;
import com.pelvaro.stubs.webkit.RendererGeolocationPermissions;
import com.pelvaro.stubs.webkit.RendererWebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;

/** Jobs of the main screen's menus and of its web clients: find, site mode, force dark, SSL errors, sign-in, client
 * certificates, the long-press menu, uploads, location, links to other apps, fullscreen video, JS dialogs, the
 * first-launch prompts and the clean-up on exit, through WebViewActivity, with an MDX account as on a managed device. */
@RunWith(RobolectricTestRunner.class)
// the manifest's application, in a sandbox of its own (its start keeps SDK singletons that other tests start afresh)
@org.robolectric.annotation.Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class MainScreenJobsTest {
    private ActivityController<WebViewActivity> mController;
    private WebViewActivity mActivity;

    private MamAgentProvider mAgent;
    /** The policies whose changes the managed app's start (handlePolicyChanges) listens to. */
    private static final String[] APP_POLICIES = {"AnalyticsDetail", "DisableHTML5LocalStorage", "DisableCookies",
            "DisableLocation", "WorxWebBlockPopups", "WorxWebEnableCrashTelemetry", "MigrateToPlayStoreGracePeriod",
            "EnableMigrateToPlayStoreGuide", "PACFileURL", "EnableOfflinePage", "DisableHttpTrafficForDownload"};

    @Before
    public void setUp() {
        FeatureFlags.setIsInTestMode(true);
        FeatureFlags.setTestModeReturnValue(false);
        WebViewActivity.setIsInTestMode(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // an MDX account, as on a managed device: the screen then follows the administrator's policies
        mAgent = Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY);
        Bundle account = new Bundle();
        account.putString("accountType", "MDX");
        mAgent.call("putAccount", null, account);
        mController = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.org/"))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        mActivity = mController.get();
    }

    @After
    public void tearDown() throws Exception {
        com.pelvaro.browser.settings.SettingsExportImportTest.forgetFileProviderRoots();   // each test has its own data dir
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        ShadowPausedAsyncTask.reset();
        UrlRestriction.parse(null, mActivity);
        WebViewActivity.mContextView = null;
        RendererWebView.sHrefTarget = null;
        RendererGeolocationPermissions.sAllowed.clear();
        PermissionHelper.sSettingsAlertDialog = null;
        for (String policy : APP_POLICIES) {
            PolicyManager.setPolicyChangeMessenger(policy, null);
        }
    }

    private MobileBrowserApplication app() {
        return (MobileBrowserApplication) RuntimeEnvironment.getApplication();
    }

    /** The administrator sets the app's policies; the open screen hears of the change (an MDX account). */
    private void putPolicies(String policies) {
        Bundle info = new Bundle();
        info.putString("Policies", "<policies>" + policies + "</policies>");
        mAgent.call("putAppInfo", mActivity.getPackageName(), info);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void exit() {
        mController.pause().stop().destroy();
        mController = null;
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void chooseFromOverflow(int itemId) {
        mActivity.findViewById(R.id.overflow_menu_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void findInPageReplacesTheAddressBarWithTheFindBar() {
        chooseFromOverflow(R.id.menuItemFind);

        assertNotNull(mActivity.getSupportActionBar().getCustomView().findViewById(R.id.findEditText));
        assertTrue(mActivity.mFindDialogVisible);
        android.widget.ImageButton previous = mActivity.getSupportActionBar().getCustomView().findViewById(R.id.findUp);
        assertEquals(R.drawable.ico_find_previous, shadowOf(previous.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theTypedAddressIsReadableOnTheAddressBarInTheDarkTheme() {
        exit();
        // screens that earlier tests left undestroyed stay registered with AppCompat until collected, and the theme
        // change below would recreate them too, in windows of a looper already reset
        ((java.util.Collection<?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.appcompat.app.AppCompatDelegate.class, "sActivityDelegates")).clear();
        app().setAppTheme(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES);
        mController = Robolectric.buildActivity(WebViewActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        mActivity = mController.get();
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        TextView address = mActivity.getSupportActionBar().getCustomView().findViewById(R.id.urlEditText);
        int bar = androidx.core.content.ContextCompat.getColor(mActivity, R.color.app_actionbar_background_color);   // as the screen sets it
        assertTrue(Math.abs(androidx.core.graphics.ColorUtils.calculateLuminance(address.getCurrentTextColor())
                - androidx.core.graphics.ColorUtils.calculateLuminance(bar)) > 0.5);
    }

    @Test
    public void theDesktopSiteTogglesTheUserAgentAndReloads() {
        WebView tab = mActivity.getCurrentWebView();
        assertTrue(TabsCache.instance().isMobileSiteLoadedInTab(tab));

        chooseFromOverflow(R.id.menuItemDesktopSite);

        assertFalse(TabsCache.instance().isMobileSiteLoadedInTab(tab));
        assertFalse(tab.getSettings().getUserAgentString().contains(TabsCache.MOBILE_AGENT));
        assertEquals(1, shadowOf(tab).getReloadInvocations());
    }

    @Test
    public void aContinuedCertificateIsRememberedAndGoBackClosesTheTab() {
        WebView tab = mActivity.getCurrentWebView();
        WiWebViewClient client = (WiWebViewClient) shadowOf(tab).getWebViewClient();
        SslCertificate cert = new SslCertificate("CN=self-signed.example", "CN=self-signed.example", new Date(0), new Date());
        SslError error = new SslError(SslError.SSL_UNTRUSTED, cert, "https://self-signed.example/");
        final int[] proceeded = {0};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0]++;
            }
        };

        client.onReceivedSslError(tab, handler, error);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, proceeded[0]);

        client.onReceivedSslError(tab, handler, error);   // remembered: no dialog
        assertEquals(2, proceeded[0]);

        mActivity.addTab("https://other.example/", false);
        shadowOf(Looper.getMainLooper()).idle();
        WebView loading = mActivity.getCurrentWebView();
        SslCertificate other = new SslCertificate("CN=other.example", "CN=other.example", new Date(0), new Date());
        client.onReceivedSslError(loading, handler, new SslError(SslError.SSL_UNTRUSTED, other, "https://other.example/"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TabsCache.instance().getTabCount());
    }

    @Test
    public void goBackOnTheCertificateWarningCancelsTheLoad() {
        WebView tab = mActivity.getCurrentWebView();
        WiWebViewClient client = (WiWebViewClient) shadowOf(tab).getWebViewClient();
        SslCertificate cert = new SslCertificate("CN=go-back.example", "CN=go-back.example", new Date(0), new Date());
        final int[] cancelled = {0};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0]++;
            }
        };

        client.onReceivedSslError(tab, handler, new SslError(SslError.SSL_UNTRUSTED, cert, "https://go-back.example/"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, cancelled[0]);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "night")
    public void forceDarkIsTurnedOnForThePagesAndKeptThenOff() {
        WebView tab = mActivity.getCurrentWebView();

        chooseFromOverflow(R.id.menuItemForceDark);
        assertTrue(app().getForceDarkEnabled());
        assertEquals(android.webkit.WebSettings.FORCE_DARK_ON, tab.getSettings().getForceDark());

        chooseFromOverflow(R.id.menuItemForceDark);   // the menu shows it checked, from the kept setting
        assertFalse(app().getForceDarkEnabled());
        assertEquals(android.webkit.WebSettings.FORCE_DARK_OFF, tab.getSettings().getForceDark());
    }

    private WiWebViewClient client(WebView tab) {
        return (WiWebViewClient) shadowOf(tab).getWebViewClient();
    }

    /** Records the answer given to a sign-in challenge; stored credentials may be used. */
    private static class Answers extends HttpAuthHandler {
        final List<String> given = new ArrayList<>();

        @Override
        public boolean useHttpAuthUsernamePassword() {
            return true;
        }

        @Override
        public void proceed(String username, String password) {
            given.add(username + ":" + password);
        }

        @Override
        public void cancel() {
            given.add("cancel");
        }
    }

    @Test
    public void theSignInDialogAnswersTheChallengeAndTheCredentialsAreRemembered() {
        WebView tab = mActivity.getCurrentWebView();
        Answers handler = new Answers();

        client(tab).onReceivedHttpAuthRequest(tab, handler, "intranet.example", "Staff");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(" alice ");
        ((EditText) dialog.findViewById(R.id.password)).setText("s3cret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowDialog.reset();
        client(tab).onReceivedHttpAuthRequest(tab, handler, "intranet.example", "Staff");   // remembered: no dialog
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(List.of("alice:s3cret", "alice:s3cret"), handler.given);
    }

    @Test
    public void anIntentLinkToAMissingAppOpensItsStorePage() {
        WebView tab = mActivity.getCurrentWebView();

        boolean handled = client(tab).shouldOverrideUrlLoading(tab,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");

        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(true, handled);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.scanner", started.getDataString());
    }

    @Test
    public void fullscreenVideoCoversTheWindowAndBackLeavesIt() {
        WebView tab = mActivity.getCurrentWebView();
        WebChromeClient chrome = ((BaseWebView) tab).getWebChromeClientInstance();
        final int[] hidden = {0};
        chrome.onShowCustomView(new View(mActivity), () -> hidden[0]++);
        assertEquals(View.INVISIBLE, tab.getVisibility());
        assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(View.VISIBLE, tab.getVisibility());
        assertEquals(0, mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(1, hidden[0]);
    }

    /** A client-certificate request of the page's server; records how it ends. */
    private static class CertificateRequest extends ClientCertRequest {
        boolean cancelled;

        @Override
        public String[] getKeyTypes() {
            return null;
        }

        @Override
        public Principal[] getPrincipals() {
            return null;
        }

        @Override
        public String getHost() {
            return "example.org";
        }

        @Override
        public int getPort() {
            return 8443;
        }

        @Override
        public void proceed(PrivateKey privateKey, X509Certificate[] chain) {
        }

        @Override
        public void ignore() {
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    @Test
    public void theCertificatePickerIsShownAndTheRequestIsCancelledWhateverIsPicked() throws Exception {
        WebView tab = mActivity.getCurrentWebView();
        CertificateRequest request = new CertificateRequest();

        client(tab).onReceivedClientCertRequest(tab, request);

        Intent picker = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.android.keychain.CHOOSER", picker.getAction());
        assertFalse(request.cancelled);
        IKeyChainAliasCallback.Stub.asInterface(picker.getExtras().getBinder("response")).alias("work-certificate");
        assertTrue(request.cancelled);
    }

    /** Long-presses the node the renderer reports and picks a row of the bottom sheet. */
    private void longPressAndChoose(int type, String extra, int row) throws InterruptedException {
        WebView tab = mActivity.getCurrentWebView();
        shadowOf(tab).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        RendererWebView.sHrefTarget = null;
        tab.showContextMenu();
        LinearLayout sheet = (LinearLayout) ShadowDialog.getLatestDialog()
                .findViewById(com.pelvaro.media.R.id.action_sheet_title).getParent();
        for (int i = 1; i < sheet.getChildCount(); i++) {
            if (mActivity.getString(row).contentEquals(((TextView) sheet.getChildAt(i)).getText())) {
                sheet.getChildAt(i).performClick();
            }
        }
        if (RendererWebView.sHrefTarget != null) {
            // the href went to the menu's own thread: wait until it has been handled there
            CountDownLatch handled = new CountDownLatch(1);
            RendererWebView.sHrefTarget.post(handled::countDown);
            assertTrue(handled.await(5, TimeUnit.SECONDS));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @org.robolectric.annotation.Config(shadows = RendererWebView.class)
    public void theLongPressMenuOfALinkOpensItCopiesItAndSharesIt() throws Exception {
        int link = WebView.HitTestResult.SRC_ANCHOR_TYPE;
        longPressAndChoose(link, "https://example.org/a", R.string.Main_MenuOpen);
        assertEquals("https://example.org/a", shadowOf(mActivity.getCurrentWebView()).getLastLoadedUrl());

        longPressAndChoose(link, "https://example.org/b", R.string.Main_MenuOpenNewTab);
        assertEquals(2, TabsCache.instance().getTabCount());
        assertEquals("https://example.org/b", shadowOf(mActivity.getCurrentWebView()).getLastLoadedUrl());

        longPressAndChoose(link, "https://example.org/c", R.string.Main_MenuCopyLinkUrl);
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/c", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPressAndChoose(link, "https://example.org/d", R.string.Main_MenuShareLinkUrl);
        Intent share = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("https://example.org/d",
                share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = RendererWebView.class)
    public void theLongPressMenuMailsAnAddressAndViewsAnImage() throws Exception {
        longPressAndChoose(WebView.HitTestResult.EMAIL_TYPE, "help@example.org", R.string.Main_MenuSendEmail);
        Intent mail = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:help@example.org", mail.getDataString());

        longPressAndChoose(WebView.HitTestResult.IMAGE_TYPE, "https://example.org/logo.png", R.string.Main_MenuViewImage);
        assertEquals("https://example.org/logo.png", shadowOf(mActivity.getCurrentWebView()).getLastLoadedUrl());
    }

    /** What an {@code <input type=file accept=image/*>} asks for. */
    private static class ImageUpload extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{".png"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return null;
        }
    }

    @Test
    public void anUploadOffersFilesAndTheCameraAndHandsThePhotoToThePage() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        WebView tab = mActivity.getCurrentWebView();
        List<Uri[]> given = new ArrayList<>();

        assertTrue(((BaseWebView) tab).getWebChromeClientInstance().onShowFileChooser(tab, given::add, new ImageUpload()));

        Intent chooser = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // the file-extension feature flag is on by default: the type comes from the accepted extension
        assertEquals("image/png", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType().trim());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(MobileBrowserApplication.FILE_PROVIDER_AUTHORITY, photo.getAuthority());

        // the camera gives no data back: the photo is where it was told to write it
        shadowOf(mActivity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(1, given.size());
        assertEquals(photo, given.get(0)[0]);
    }

    @Test
    public void anUploadAcceptingSeveralExtensionsOffersEachOfTheirTypes() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        WebView tab = mActivity.getCurrentWebView();
        WebChromeClient.FileChooserParams pngOrPdf = new ImageUpload() {
            @Override
            public String[] getAcceptTypes() {
                return new String[]{".png", ".pdf"};
            }
        };

        assertTrue(((BaseWebView) tab).getWebChromeClientInstance().onShowFileChooser(tab, uris -> { }, pngOrPdf));

        Intent files = shadowOf(mActivity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", files.getType());
        org.junit.Assert.assertArrayEquals(new String[]{"image/png", "application/pdf"},
                files.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void theLocationPromptFollowsThePolicyAndThePermissionAndRemembersTheAnswer() {
        LocationManager location = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        putPolicies("<DisableLocation>true</DisableLocation>");
        app().handlePolicyChanges();   // as the managed app's start reads them
        WebChromeClient chrome = ((BaseWebView) mActivity.getCurrentWebView()).getWebChromeClientInstance();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);

        chrome.onGeolocationPermissionsShowPrompt("https://maps.example/", callback);
        assertEquals(List.of("https://maps.example/ false false"), answers);

        putPolicies("<DisableLocation>false</DisableLocation>");
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example/", callback);
        ShadowActivity.PermissionsRequest asked = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(PermissionHelper.ACCESS_FINE_LOCATION_REQUEST_CODE, asked.requestCode);
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        mActivity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.shareBtn).performClick();

        assertEquals("https://maps.example/ true true", answers.get(1));
    }

    private ShadowActivity.PermissionsRequest okTheRationale() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mActivity).getLastRequestedPermission();
    }

    @Test
    public void eachRationaleAsksForThePermissionItExplains() {
        LocationManager location = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        putPolicies("<DisableLocation>false</DisableLocation>");
        app().handlePolicyChanges();   // as the managed app's start reads them
        // both were refused once before: a rationale comes first
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        // as the notification prompt's Allow asks
        PermissionHelper.getInstance().askForPermission(new String[]{Manifest.permission.POST_NOTIFICATIONS}, mActivity);
        assertEquals(PermissionHelper.SEND_NOTIFICATION_REQUEST_CODE, okTheRationale().requestCode);

        List<String> answers = new ArrayList<>();
        ((BaseWebView) mActivity.getCurrentWebView()).getWebChromeClientInstance()
                .onGeolocationPermissionsShowPrompt("https://maps.example/", (origin, allow, retain) -> answers.add(origin + " " + allow));
        ShadowActivity.PermissionsRequest asked = okTheRationale();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        assertEquals(PermissionHelper.ACCESS_FINE_LOCATION_REQUEST_CODE, asked.requestCode);

        mActivity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        assertEquals(List.of("https://maps.example/ false"), answers);
    }

    @Test
    public void javaScriptDialogsOfABlockedPageAreSuppressed() {
        putPolicies("<WorxWebURLRestrictions>-http://bad.example.test*</WorxWebURLRestrictions>");
        WebView tab = mActivity.getCurrentWebView();
        WebChromeClient chrome = ((BaseWebView) tab).getWebChromeClientInstance();
        String blocked = "http://bad.example.test/page";

        assertTrue(chrome.onJsAlert(tab, blocked, "hello", null));
        assertTrue(chrome.onJsConfirm(tab, blocked, "sure?", null));
        assertTrue(chrome.onJsPrompt(tab, blocked, "name?", "", null));
        assertTrue(chrome.onJsBeforeUnload(tab, blocked, "leave?", null));
        // an allowed page: WebView shows its own dialog
        assertFalse(chrome.onJsAlert(tab, "http://good.example.test/", "hello", null));
    }

    @Test
    public void theFirstLaunchIntroducesDarkModeAndALaunchWithoutNotificationsAsksForThem() {
        // setUp's launch was the first, with notifications allowed: the dark-mode intro came up, once
        TextView intro = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(mActivity.getString(R.string.dark_mode_feature_intro_title_light), intro.getText().toString());
        assertFalse(app().getShowDarkModeIntroDialog());

        exit();
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        mController = Robolectric.buildActivity(WebViewActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        mActivity = mController.get();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.enable_notifications_title),
                ((TextView) ask.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest asked = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        assertEquals(PermissionHelper.SEND_NOTIFICATION_REQUEST_CODE, asked.requestCode);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = RendererGeolocationPermissions.class)
    public void exitKeepsCookiesUnlessBrowsingIsPrivate() {
        putPolicies("<DisableCookies>false</DisableCookies>");
        app().handlePolicyChanges();   // as the managed app's start reads them
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://example.org/", "session=abc");
        exit();
        assertTrue(cookies.hasCookies());

        mController = Robolectric.buildActivity(WebViewActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        app().writePrivateBrowsing(true);
        WebView tab = mController.get().getCurrentWebView();
        client(tab).saveCredentials(tab, "https://example.org", "alice", "s3cret", "Staff", false);   // a remembered sign-in
        GeolocationPermissions.getInstance().allow("https://maps.example/");
        exit();

        assertFalse(cookies.hasCookies());
        assertTrue(WebViewClientBase.sCredentials.isEmpty());
        assertTrue(RendererGeolocationPermissions.sAllowed.isEmpty());
    }

    @Test
    public void cookiesAreClearedOnExitWhenThePolicyDisablesThem() {
        putPolicies("<DisableCookies>true</DisableCookies>");
        app().handlePolicyChanges();   // as the managed app's start reads them
        assertFalse(CookieManager.getInstance().acceptCookie());
        CookieManager.getInstance().setCookie("https://example.org/", "session=abc");

        exit();

        assertFalse(CookieManager.getInstance().hasCookies());
    }
}

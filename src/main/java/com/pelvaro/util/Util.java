package com.pelvaro.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.MotionEvent;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelvaro.Log;
import com.pelvaro.browser.BuildConfig;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.analytics.CrashlyticsUtil;
import com.pelvaro.browser.featureflag.FeatureFlagWorker;
import com.pelvaro.browser.logcollector.onAppBundleCollectedListener;
import com.pelvaro.browser.tabs.TabsCache;
import com.pelvaro.mdx.common.MDXDictionary;
import com.pelvaro.sdk.appcore.securehub.SecureHubBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers shared by the browser's screens: version and device checks, URL rules, dialogs,
 * intents and app services.
 */
public final class Util {
    private static final String TAG = "Util";

    public static final String CTX_SCHEME = "ctxmobilebrowser";
    public static final String CTX_SECURE_SCHEME = "ctxmobilebrowsers";
    private static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "SecureWebDownloads";
    private static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "SecureWebDefault";
    private static final String SUPPORT_BUNDLE_NAME = "Secure Web.zip";
    private static final String USER_DICTIONARY = "MDXUserDictionary";
    private static final String USER_ID_KEY = "userId";
    private static final String CLIENT_PROPERTIES_KEY = "ClientProperties";
    private static final String FEDRAMP_PROPERTY = "FEDRAMP_CUSTOMER";
    private static final long FEATURE_FLAG_REFRESH_HOURS = 24;
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:(?!\\d+([/?#].*)?$).*", Pattern.DOTALL);
    private static final String[] EU_TIME_ZONE_PREFIXES = {"Europe/", "Atlantic/Azores", "Atlantic/Madeira", "Atlantic/Canary"};
    private static final String CHROME_VERSION = "120.0.0.0";

    private Util() {
    }

    // ---------------------------------------------------------------- version checks

    public static boolean isAndroidPOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroidROrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isAndroidTiramisuOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isAndroidUpsideDownCakeOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    // ---------------------------------------------------------------- device and environment

    /** A tablet is a screen whose smallest side is at least 600dp. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Samsung DeX runs the app in desktop mode, which the configuration reports through its semDesktopModeEnabled field. */
    public static boolean isSamsungDexModeEnabled(Context context) {
        Configuration config = context.getResources().getConfiguration();
        try {
            Class<?> configClass = config.getClass();
            int enabled = configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass);
            int current = configClass.getField("semDesktopModeEnabled").getInt(config);
            return enabled == current;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isDarkThemeActive(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isBiometryAvailable() {
        Context context = MobileBrowserApplication.getCurrentApplicationContext();
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        BiometricManager bm = context.getSystemService(BiometricManager.class);
        return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** A shared device has a current user in the MDX user dictionary. */
    public static boolean isSharedDevice(Context context) {
        return !TextUtils.isEmpty(getCurrentUser(context));
    }

    public static boolean isDevBuild() {
        return BuildConfig.DEBUG;
    }

    public static boolean isUserInEU() {
        String zone = TimeZone.getDefault().getID();
        for (String prefix : EU_TIME_ZONE_PREFIXES) {
            if (zone.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** A FedRAMP customer is one whose client properties (from the enrolment agent) say so. */
    public static boolean isFedRampCustomer(Context context) {
        if (context == null) {
            return false;
        }
        Bundle appInfo = SecureHubBridge.getAppInfo(context, false, context.getPackageName());
        Bundle properties = appInfo == null ? null : appInfo.getBundle(CLIENT_PROPERTIES_KEY);
        return properties != null && Boolean.parseBoolean(properties.getString(FEDRAMP_PROPERTY));
    }

    /** Google Analytics stays off for FedRAMP customers. */
    public static boolean disableGABasedOnClientProperty(Context context) {
        return isFedRampCustomer(context);
    }

    public static boolean isSecureMailInstalled(Context context) {
        return isInstalledOnDevice(context, Constants.PLAYSTORE_SECURE_MAIL_PACKAGE_NAME);
    }

    /** The secure mail app is configured when it is installed and answers the automatic-send action. */
    public static boolean isSecureMailConfigured(Context context) {
        if (!isSecureMailInstalled(context)) {
            return false;
        }
        Intent intent = new Intent(Constants.SECURE_MAIL_SEND_AUTOMATIC_MESSAGE_ACTION);
        intent.setPackage(Constants.PLAYSTORE_SECURE_MAIL_PACKAGE_NAME);
        return isIntentResolved(intent, context.getPackageManager());
    }

    public static boolean isInstalledOnDevice(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- identity

    /** The user signed in on a shared device, from the MDX user dictionary; empty when none. */
    public static String getCurrentUser(Context context) {
        if (context == null) {
            return "";
        }
        MDXDictionary dictionary = MDXDictionary.find(context, USER_DICTIONARY);
        String user = dictionary == null || dictionary.bundle == null ? null : dictionary.bundle.getString(USER_ID_KEY);
        return user == null ? "" : user;
    }

    /** The user's e-mail address: the enrolment agent's user name when it is one; empty otherwise. */
    public static String getEmailAddress(Context context) {
        String user = context == null ? null : SecureHubBridge.getUserName(context);
        if (TextUtils.isEmpty(user) || !user.contains("@")) {
            user = getCurrentUser(context);
        }
        return user.contains("@") ? user : "";
    }

    /** "user@example.com" gives "example.com"; null when there is no domain. */
    public static String getDomainFromEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        int at = email.lastIndexOf('@');
        if (at < 0 || at == email.length() - 1) {
            return null;
        }
        return email.substring(at + 1).toLowerCase(Locale.ENGLISH);
    }

    public static String getAppVersion(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The SHA-256 of the text as URL-safe Base64 without padding, fit for a file name. */
    public static String getHashString(String text) {
        byte[] hash = HashUtil.sha256(text == null ? "" : text);
        return Base64.encodeToString(hash, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    // ---------------------------------------------------------------- strings and URLs

    public static boolean isNullOrEmptyString(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** A URL with a scheme and a host with a top-level domain (or an IP address). */
    public static boolean isValidUrl(String url) {
        if (isNullOrEmptyString(url)) {
            return false;
        }
        return URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    public static boolean isCtxScheme(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ENGLISH);
        return lower.startsWith(CTX_SCHEME + ":") || lower.startsWith(CTX_SECURE_SCHEME + ":");
    }

    /**
     * The address to load for what the user typed: empty for nothing or a phrase with spaces (a
     * search), the text itself when it has a scheme (a host:port is none), otherwise the text as an http URL.
     */
    public static String getWebStoreAddress(String address) {
        if (isNullOrEmptyString(address)) {
            return "";
        }
        String trimmed = address.trim();
        if (SCHEME.matcher(trimmed).matches()) {
            return trimmed;
        }
        if (trimmed.contains(" ")) {
            return "";
        }
        return "http://" + trimmed;
    }

    /** ctxmobilebrowser://x becomes http://x and ctxmobilebrowsers://x https://x; other URLs are kept. */
    public static String rewriteCtxmobilebrowserUrl(String url, Context context) {
        if (url == null) {
            return null;
        }
        String lower = url.toLowerCase(Locale.ENGLISH);
        if (lower.startsWith(CTX_SECURE_SCHEME + ":")) {
            return "https" + url.substring(CTX_SECURE_SCHEME.length());
        }
        if (lower.startsWith(CTX_SCHEME + ":")) {
            return "http" + url.substring(CTX_SCHEME.length());
        }
        return url;
    }

    /** scheme://host:port from "host:port"; a port of -1 (none) is left out. */
    public static String getSchemeHostPort(String hostPort, String scheme) {
        if (hostPort == null) {
            return null;
        }
        String hp = hostPort.endsWith(":-1") ? hostPort.substring(0, hostPort.length() - 3) : hostPort;
        if (TextUtils.isEmpty(scheme)) {
            return hp;
        }
        return scheme + "://" + hp;
    }

    /** The host of the URL without a leading "www.", or null when it has none. */
    public static String getTitleFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    public static String getUrlFromError(SslError error) {
        return error == null ? null : error.getUrl();
    }

    public static String guessFileName(String url, String contentDisposition, String mimeType) {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    /** A mobile user agent says "Mobile"; the desktop one does not. */
    public static String getUserAgentString(boolean mobile) {
        if (mobile) {
            return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                    + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" + CHROME_VERSION + " Mobile Safari/537.36";
        }
        return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" + CHROME_VERSION
                + " Safari/537.36";
    }

    public static String convertBytesToString(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] convertStringToBytes(String data) {
        return TextUtils.isEmpty(data) ? null : Base64.decode(data, Base64.NO_WRAP);
    }

    public static String loadTextFromAssets(Context context, String name, Charset charset) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), charset);
        }
    }

    // ---------------------------------------------------------------- UI

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int pxFromDp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    public static float getMotionEventY(MotionEvent event, int pointerId) {
        int index = event.findPointerIndex(pointerId);
        return index < 0 ? -1 : event.getY(index);
    }

    /** Web content is drawn dark when asked for and the app's theme is dark. */
    public static void applyForceDark(Context context, WebSettings settings, boolean forceDark) {
        if (!isAndroidQOrLater()) {
            return;
        }
        boolean dark = forceDark && isDarkThemeActive(context);
        settings.setForceDark(dark ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
    }

    public static void setDisplayZoomControls(WebSettings settings, boolean show) {
        settings.setDisplayZoomControls(show);
    }

    public static void setDisplayHomeAsUpEnabled(Activity activity, boolean enabled) {
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        } else if (activity.getActionBar() != null) {
            activity.getActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public static boolean getSwitchPreferenceState(TwoStatePreference preference) {
        return preference.isChecked();
    }

    /** Lets (or stops) the pages of every open tab open windows on their own. */
    public static void enablePopups(boolean enable) {
        for (WebView webView : TabsCache.instance().getCachedWebViews()) {
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(enable);
        }
    }

    // ---------------------------------------------------------------- dialogs

    public static ProgressDialog createProgressDialog(Context context, String message, int theme,
                                                      DialogInterface.OnCancelListener cancelListener, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context, theme);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    public static AlertDialog showAlertDialog(Context context, String title, String message, boolean cancelable,
                                              String positiveText, DialogInterface.OnClickListener positiveListener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, positiveListener)
                .create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showAlertDialog(Activity activity, String title, int messageRes,
                                              DialogInterface.OnClickListener positiveListener,
                                              DialogInterface.OnClickListener negativeListener,
                                              DialogInterface.OnCancelListener cancelListener,
                                              String positiveText, String negativeText) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(messageRes)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
        return dialog;
    }

    // ---------------------------------------------------------------- intents

    public static boolean startActivity(Intent intent, Context context) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity for " + intent);
            return false;
        }
    }

    public static void sharePage(Context context, String title, String url) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, url);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        Intent chooser = Intent.createChooser(send, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(chooser, context);
    }

    public static void setPrimaryClip(String label, String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    public static Intent getMailIntent(String to, String body, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if (!TextUtils.isEmpty(to)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    public static boolean isIntentResolved(Intent intent, PackageManager packageManager) {
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        return list != null && !list.isEmpty();
    }

    /**
     * The package of the secure mail app among those that answer the intent, or null. With
     * defaultOnly, only activities that take the DEFAULT category count.
     */
    public static String getSecureMailPackage(Intent intent, PackageManager packageManager, boolean defaultOnly) {
        int flags = defaultOnly ? PackageManager.MATCH_DEFAULT_ONLY : 0;
        for (ResolveInfo info : packageManager.queryIntentActivities(intent, flags)) {
            String pkg = info.activityInfo.packageName;
            if (Constants.PLAYSTORE_SECURE_MAIL_PACKAGE_NAME.equals(pkg)) {
                return pkg;
            }
        }
        return null;
    }

    /** App, version, device and OS lines for a feedback or issue mail. */
    public static String getFeedbackInformationString(Context context) {
        return "\n\nApp: " + getAppVersion(context, context.getPackageName())
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nLocale: " + Locale.getDefault();
    }

    /**
     * Zips the app's log files (the .log files in its files folder) into "Secure Web.zip" in the
     * same folder on a worker thread, then hands the zip to the listener on the main thread.
     */
    public static void getSupportBundle(final Activity activity, final onAppBundleCollectedListener listener) {
        new Thread(() -> {
            File dir = activity.getFilesDir();
            File zip = new File(dir, SUPPORT_BUNDLE_NAME);
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                File[] logs = dir.listFiles((d, name) -> name.endsWith(".log"));
                if (logs != null) {
                    for (File log : logs) {
                        out.putNextEntry(new ZipEntry(log.getName()));
                        try (InputStream in = new FileInputStream(log)) {
                            byte[] buffer = new byte[4096];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                            }
                        }
                        out.closeEntry();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Support bundle failed", e);
            }
            activity.runOnUiThread(() -> listener.onAppBundleGenerated(zip));
        }, "SupportBundle").start();
    }

    // ---------------------------------------------------------------- app services

    public static void createNotificationChannel(Context context, String name, String id, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }

    public static String getDownloadNotificationChannelId() {
        return DOWNLOAD_NOTIFICATION_CHANNEL_ID;
    }

    public static String getDefaultNotificationChannelId() {
        return DEFAULT_NOTIFICATION_CHANNEL_ID;
    }

    /** Crash reports carry the user's domain, the SecureHub state and the shared-device flag. */
    public static void startCrashlytics(Context context) {
        CrashlyticsUtil.addCustomKeysWithCrashlytics(context);
    }

    /** Records the message under the tag on crash reports, when crash reporting is on. */
    public static void writeToCrashlytics(String tag, String message, MobileBrowserApplication application) {
        if (application != null && application.isCrashlyticsEnabled()) {
            FirebaseCrashlytics.getInstance().setCustomKey(tag, message);
        }
    }

    /**
     * Refreshes the feature flags once a day through WorkManager, which is set up here with its
     * default configuration when its own start-up provider has not done it.
     */
    public static void scheduleFeatureFlagWorker(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(FeatureFlagWorker.class,
                FEATURE_FLAG_REFRESH_HOURS, TimeUnit.HOURS).build();
        WorkManager workManager;
        try {
            workManager = WorkManager.getInstance(context);
        } catch (IllegalStateException notInitialized) {
            WorkManager.initialize(context.getApplicationContext(), new androidx.work.Configuration.Builder().build());
            workManager = WorkManager.getInstance(context);
        }
        workManager.enqueueUniquePeriodicWork(FeatureFlagWorker.WORKER_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }
}

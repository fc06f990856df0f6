/*
 * Static helpers that gather device, app, locale and network details, plus two process-wide
 * settings (an enabled flag and an instance name). Package, service and resolver lookups go
 * through wrapper calls that take the Context as first argument. getCountry tries the network
 * country, then the SIM country, or uses the default locale when no telephony service exists, and
 * turns the ISO code into a display name. Failed package lookups and missing country data are
 * logged and yield null rather than throwing.
 */
package com.pelvaro.sdk.analytics.payload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelvaro.sdk.logging.api.Logger;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {
    private static final Logger logger = Logger.getLogger("AnalyticsState");
    /**
     * enabled and instanceName are read and written only in synchronized static methods, so each
     * read sees the latest write from any thread.
     */
    private static boolean enabled = false;
    private static String instanceName = "";

    public static String getBrand() { return Build.BRAND; }
    /**
     * Reads versionName from the package info fetched with flags 0; returns null if the package is
     * not found.
     */
    public static String getAppVersion(Context context) {
        String pkgName = getPackageName(context);
        String versionName = null;
        try {
            PackageManager pm = citrix.android.content.Context.getPackageManager(context);
            PackageInfo info = citrix.android.content.pm.PackageManager.getPackageInfo(pm, pkgName, 0);
            versionName = info.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            logger.error("Failed to retrieve package info for " + pkgName);
        }

        return versionName;
    }

    /**
     * Only GSM phones report a network country here. Any other phone type, or a null or empty ISO
     * code, yields null, and getCountry then tries the SIM.
     */
    protected static String getCountryFromNetwork(TelephonyManager telephonyManager) {
        int type = telephonyManager.getPhoneType();
        if (type == TelephonyManager.PHONE_TYPE_GSM) {
            String country = telephonyManager.getNetworkCountryIso();
            if (country != null && !country.isEmpty()) {
                return country;
            }
        }

        logger.warning("Could not get user country by network");
        return null;
    }

    private static String getCountryName(String isoCountryCode) {
        // No country could be determined
        if (isoCountryCode == null) {
            return null;
        }
        // Builds a locale with an empty language and the ISO code as region. getDisplayCountry
        // names it in the default locale, e.g. "us" becomes "United States" in an English locale.
        Locale locale = new Locale("", isoCountryCode);
        return locale.getDisplayCountry();
    }

    public static synchronized void setEnabled(boolean value) { enabled = value; }
    /**
     * Always reports "mobile", whatever the actual connection is.
     */
    public static String getConnectionType() { return "mobile"; }
    /**
     * Resolves the app label from application info fetched with GET_META_DATA; null if the package
     * lookup fails.
     */
    public static String getAppName(Context context) {
        String pkgName = getPackageName(context);
        String appName = null;
        try {
           appName = citrix.android.content.pm.PackageManager.getApplicationLabel(
                    citrix.android.content.Context.getPackageManager(context),
                    citrix.android.content.pm.PackageManager.getApplicationInfo(citrix.android.content.Context.getPackageManager(context), pkgName, PackageManager.GET_META_DATA)
            ).toString();
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            logger.error("Failed to retrieve package info for " + pkgName);
        }

        return appName;
    }

    /**
     * A null or empty SIM ISO code yields null.
     */
    protected static String getSimCountry(TelephonyManager telephonyManager) {
        String country = telephonyManager.getSimCountryIso();
        if (country != null && !country.isEmpty()) {
            return country;
        }

        logger.warning("Could not get user country by Sim");
        return null;
    }
    public static synchronized void setInstanceName(String name) { instanceName = name; }
    public static String getModel() {
        return Build.MODEL;
    }

    public static String getCountry(Context context) {
        String country;
        Context appContext = citrix.android.content.Context.getApplicationContext(context);
        TelephonyManager manager = (TelephonyManager) citrix.android.content.Context.getSystemService(appContext, Context.TELEPHONY_SERVICE);
        // The default locale is used only when there is no telephony service. With the service
        // present, a device with no network or SIM country yields null, not a locale fallback.
        if (manager == null) {
            logger.warning("Could not get TELEPHONY_SERVICE");
            country = getLocaleCountry();
        } else  {
            country = getCountryFromNetwork(manager);
            if (country == null) {
                country = getSimCountry(manager);
            }
        }

        return getCountryName(country);
    }
    /**
     * Reads the global "device_name" setting, which is null when the setting is absent.
     */
    public static String getDeviceName(Context context) {
        return Settings.Global.getString(citrix.android.content.Context.getContentResolver(context), "device_name");
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Language name of the default locale, shown in that locale, e.g. "English".
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getDisplayLanguage();
    }

    public static String getPackageName(Context context) {
        return citrix.android.content.Context.getPackageName(context);
    }

    public static String getLocale() {
        Locale locale = Locale.getDefault();
        // Turns the underscore form into a hyphenated tag, e.g. en_US becomes "en-US".
        return locale.toString().replaceAll("_", "-");
    }
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager)
                citrix.android.content.Context.getSystemService(context, Context.CONNECTIVITY_SERVICE);

        // True only when the connectivity service exists and reports an active network.
        return cm != null && cm.getActiveNetwork() != null;
    }
    /**
     * A GB default region is logged and yields null; any other region code is returned as is, e.g.
     * "FR".
     */
    protected static String getLocaleCountry() {
        Locale locale = Locale.getDefault();
        if (locale.getCountry().equals("GB")) {
            logger.warning("Skipping locale GB");
            return null;
        }

        return locale.getCountry();
    }
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
    public static String getOsDescription() {
        // For example, release "14" gives "Android 14".
        return "Android " + Build.VERSION.RELEASE;
    }
    public static String getOsName() {
        return "Android";
    }
    public static String getSdkVersion() {
        // Extract the X.Y.Z version from the release name
        final String ReleaseInfo = "Release_25.1.0";
        String versionRegEx = "\\d+\\.\\d+\\.\\d+";
        Pattern pattern = Pattern.compile(versionRegEx);
        Matcher matcher = pattern.matcher(ReleaseInfo);

        return matcher.find() ? matcher.group() : ReleaseInfo;

    }
    public static synchronized String getInstanceName() {
        return instanceName;
    }
}

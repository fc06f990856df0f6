package com.pelvaro.browser;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.Toast;

import com.pelvaro.Log;

import java.util.Locale;

/**
 * Shows toasts and logs the text of alerts. Logged strings are resolved in English so logs read
 * the same on any device language.
 */
public class UserAlert {
    private static final String TAG = "UserAlert";
    private static Context mLocalContext = null;

    /**
     * The initialization works in the following way:
     * 1. Since we want to always log in English we create a new context for the English locale from
     * the apps context which does not change if the locale of the device is adjusted.
     * 2. Every time we want to log a resource ID in English we call getString on this new context.
     * @param context the context whose configuration is copied
     */
    public static void initialize (Context context) {
        // Must run before any logging; until then English lookups have no context to read from.
        Configuration conf = citrix.android.content.Context.getResources(context).getConfiguration();
        // Works on a copy so the app's own configuration object is left unchanged.
        Configuration previousConf = new Configuration(conf);
        previousConf.locale = Locale.ENGLISH;
        mLocalContext = citrix.android.content.Context.createConfigurationContext(context, previousConf);
    }

    public static void showToast(Context context, String text, final int toastLegth) {
        Log.i(TAG, "Showing toast '" + text + "'");
        if (context != null) {
            Log.i(TAG, "Showing toast for context " + context.getClass().getName());
        }
        Toast.makeText(context, text, toastLegth).show();
    }

    public static void showToast(Context context, int resId, final int toastLength) {
        String text = citrix.android.content.Context.getString(context, resId);
        Log.i(TAG, "Showing toast '" + getResourceStringInEN(resId) + "'");
        Toast.makeText(context, text, toastLength).show();
    }

    public static void showToast(Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void logAlertDialog(int resId) {
        Log.i(TAG, "Showing AlertDialog '" + getResourceStringInEN(resId) + "'");
    }

    public static void logDialogFragment(int resId) {
        Log.i(TAG, "Showing AlertDialog '" + getResourceStringInEN(resId) + "'");

    }

    public static void logSheet(int resId) {
        Log.i(TAG, "Showing Sheet '" + getResourceStringInEN(resId) + "'");
    }

    public static void logAlertDialog(int title, int resId) {
        Log.i(TAG, "Showing AlertDialog '" + getResourceStringInEN(title) + ":" + getResourceStringInEN(resId) + "'");
    }

    /**
     * Returns "" for id 0 or for an id that is not found, so a failed lookup never breaks logging.
     */
    private static String getResourceStringInEN (int resId) {
        String resource = "";
        try {
            if (resId != 0)
                resource = citrix.android.content.Context.getResources(mLocalContext).getString(resId);
        } catch (Resources.NotFoundException e) {
        }
        return resource;
    }
}

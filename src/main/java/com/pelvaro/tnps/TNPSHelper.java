package com.pelvaro.tnps;

import android.app.Activity;
import android.content.Context;

import com.pelvaro.tnpscommon.RatingTriggerManager;
import com.pelvaro.util.Util;

/**
 * The browser's events for the rating prompt (TNPS): app launches and pages opened.
 */
public final class TNPSHelper {

    public enum TNPSEvents {
        APP_LAUNCH,
        APP_URL
    }

    private TNPSHelper() {
    }

    /** Ties the rating counts to this app version. */
    public static void updateVersionInfo(Context context) {
        RatingTriggerManager.getInstance().initialize(context,
                Util.getAppVersion(context, context.getPackageName()));
    }

    /** Counts the event; events while offline do not count. */
    public static void postEvent(TNPSEvents event, boolean networkAvailable) {
        if (!networkAvailable) {
            return;
        }
        if (event == TNPSEvents.APP_LAUNCH) {
            RatingTriggerManager.getInstance().onAppLaunched();
        } else {
            RatingTriggerManager.getInstance().onUrlOpened();
        }
    }

    /**
     * True when neither the secure mail app nor any other mail app could send feedback or an
     * issue report from this device.
     */
    public static boolean willReportIssueAndSendFeedabackFail(Activity activity) {
        return !Util.isSecureMailConfigured(activity)
                && !Util.isIntentResolved(Util.getMailIntent(null, "", ""), activity.getPackageManager());
    }
}

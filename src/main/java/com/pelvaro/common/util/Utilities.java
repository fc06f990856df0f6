package com.pelvaro.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.concurrent.TimeUnit;

/**
 * Helpers shared by the common and media screens.
 */
public final class Utilities {
    private Utilities() {
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    public static boolean isKitkatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * The time left of a migration grace period of gracePeriodDays days that started at
     * launchTime (ms since the epoch): in milliseconds, or in whole days when inMillis is false.
     * Negative once the period is over.
     */
    public static long getTimeLeftForMigration(int gracePeriodDays, long launchTime, boolean inMillis) {
        long left = launchTime + TimeUnit.DAYS.toMillis(gracePeriodDays) - System.currentTimeMillis();
        return inMillis ? left : left / TimeUnit.DAYS.toMillis(1);
    }
}

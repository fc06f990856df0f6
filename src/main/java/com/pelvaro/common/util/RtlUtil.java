package com.pelvaro.common.util;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Right-to-left layout check.
 */
public final class RtlUtil {
    private RtlUtil() {
    }

    /** True when the current locale is written right to left. */
    public static boolean isRTL() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}

package com.pelvaro.g11n.complexscripts;

import android.view.View;

import androidx.core.text.TextUtilsCompat;

import java.util.Locale;

/**
 * RTL display related utility class.
 *
 */
public class GSView {

  /**
   * Check whether the device locale requires RTL layout direction.
   */
  public static boolean layoutDirectionNeedRTL() {
    // Reads the default locale on every call, so a locale change takes effect on the next call.
    Locale current = Locale.getDefault();
    return (TextUtilsCompat
            .getLayoutDirectionFromLocale(current) ==
            View.LAYOUT_DIRECTION_RTL)
        ? true
        : false;
  }
}

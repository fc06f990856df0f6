package com.pelvaro.mdx;

import android.os.Build;

/**
 * From Android 14 on, code loaded at run time must come from read-only files.
 */
public class DexPolicy {

    public static boolean isReadOnlyRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}

/*
 * A SwitchPreference that passes each of its three constructor forms straight to the base class
 * and adds no behaviour, so it can be named in preference XML or built in code.
 */
package com.pelvaro.util;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * The app's on/off preference.
 */
public class CtxSwitchPreference extends SwitchPreference {
    public CtxSwitchPreference(Context context) {
        super(context);
    }

    public CtxSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CtxSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

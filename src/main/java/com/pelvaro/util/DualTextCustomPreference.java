package com.pelvaro.util;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference that shows its title and, below it, a second text given in code (e.g. the title
 * of the home page).
 */
public class DualTextCustomPreference extends Preference {
    public DualTextCustomPreference(Context context) {
        super(context);
    }

    public DualTextCustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DualTextCustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTitleText(String text) {
        setSummary(text);
    }
}

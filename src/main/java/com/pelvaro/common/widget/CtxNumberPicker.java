package com.pelvaro.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;

import com.pelvaro.Log;
import com.pelvaro.common.util.Utilities;
import com.pelvaro.media.R;

import java.lang.reflect.Field;

/**
 * Custom NumberPicker class for setting spinner divider color.
 */
public class CtxNumberPicker extends NumberPicker {
    private static final String TAG = "CtxNumberPicker";

    private boolean sInit = false;
    private int sAppThemeColor;
    private int sSelectionDividerHeight;

    private InputMethodManager mInputMethodManager;

    public CtxNumberPicker(Context context) {
        super(context);
        init();
    }

    public CtxNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CtxNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CtxNumberPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        //disabling wrap around at edge. ex if 12 is max value scrolling will not wrap around.
        setWrapSelectorWheel(false);

        // Disabling keyboard popup for numberpicker
        setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        Resources resources = getResources();
        mInputMethodManager = (InputMethodManager)citrix.android.content.Context.getSystemService(getContext(), Context.INPUT_METHOD_SERVICE);

        if(!sInit) {
            sSelectionDividerHeight = (int)resources.getDimension(R.dimen.ctx_selection_divider_height);
            sInit = true;
        }
        customizeNumberPicker(Utilities.getDrawable(getContext(), R.drawable.horizontal_divider), sSelectionDividerHeight);
    }

    /**
     * Edit the divider color of this number picker. This class also sets the divider height here
     * @param divider The colored divider drawable to be used
     * @param dividerHeight The height of the divider
     * @return false if dividerColor/height change failed, true otherwise
     */
    public boolean customizeNumberPicker( Drawable divider, int dividerHeight){
        // This can be removed once app min api is >= 29
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            setSelectionDividerHeight(dividerHeight);
        } else {
            try {
                Field selectionDivider = NumberPicker.class.getDeclaredField("mSelectionDivider");
                selectionDivider.setAccessible(true);
                selectionDivider.set(this, divider);

                Field selectionDividerHeight = NumberPicker.class.getDeclaredField("mSelectionDividerHeight");
                selectionDividerHeight.setAccessible(true);
                selectionDividerHeight.set(this, dividerHeight);

            } catch (NoSuchFieldException | IllegalAccessException e) {
                Log.w(TAG, "Couldn't customize CtxNumberPicker. Reason: " + " exception occurred " + e.getMessage());
                return false;
            }
        }

        invalidate();
        return true;
    }
}

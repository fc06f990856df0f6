/*
 * Each constructor calls init, which loads the clear icon, sizes it to its intrinsic bounds and
 * installs a focus listener and a text watcher that both call setClearIconVisible. The icon sits
 * in the end slot of the compound drawables. onTouchEvent decides whether a finger lift landed on
 * it by measuring from the end edge, which is the left edge in right-to-left layouts.
 */
package com.pelvaro.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.pelvaro.browser.R;

/**
 * An EditText with a clear icon at its end while it holds text and has focus; touching the icon
 * empties it.
 */
public class EditTextWithClearButton extends EditText {
    private Drawable mClearIcon;

    public EditTextWithClearButton(Context context) {
        super(context);
        init();
    }

    public EditTextWithClearButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWithClearButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mClearIcon = ContextCompat.getDrawable(getContext(), R.drawable.ico_close_svg);
        // setCompoundDrawablesRelative does not size drawables, so the bounds must be set here;
        // the touch test also reads this width.
        mClearIcon.setBounds(0, 0, mClearIcon.getIntrinsicWidth(), mClearIcon.getIntrinsicHeight());
        setOnFocusChangeListener((v, hasFocus) -> setClearIconVisible(hasFocus && length() > 0));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Acts only while focused, so text set in code on an unfocused field shows no
                // icon.
                if (isFocused()) {
                    setClearIconVisible(s.length() > 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawablesRelative();
        // Keeps the start, top and bottom drawables and replaces only the end slot, index 2.
        setCompoundDrawablesRelative(drawables[0], drawables[1], visible ? mClearIcon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable end = getCompoundDrawablesRelative()[2];
        // Only the lift of a touch counts, and only while the icon is showing.
        if (end != null && event.getAction() == MotionEvent.ACTION_UP) {
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            float x = event.getX();
            // Left-to-right example: width 500, end padding 20 and icon width 40 mean that lifts
            // at x ≥ 440 clear the text.
            boolean onIcon = rtl ? x <= getPaddingStart() + end.getBounds().width()
                    : x >= getWidth() - getPaddingEnd() - end.getBounds().width();
            if (onIcon) {
                setText("");
                // The event is consumed, so the base class does not also handle it.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}

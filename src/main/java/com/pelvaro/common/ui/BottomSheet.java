/*
 * Shows the ActionSheet rows in a new title-less dialog pinned to the bottom of the screen at full
 * width, with the input-method slide animation. Every dismissal, whether by a row, cancel, BACK or
 * a touch outside, goes through the dismiss listener to the callback's onDismiss.
 */
package com.pelvaro.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * An action sheet that slides up from the bottom of the screen, full width. Dismissing it (a row,
 * cancel, BACK or a touch outside) tells the callback.
 */
public class BottomSheet extends ActionSheet {
    private Dialog mDialog;

    public BottomSheet(Activity activity, String title, int menuRes, IActionSheetCallback callback) {
        super(activity, title, menuRes, callback);
    }

    public BottomSheet(Activity activity, int menuRes, IActionSheetCallback callback) {
        super(activity, menuRes, callback);
    }

    @Override
    public void show() {
        super.show();
        // A view can have only one parent, so on a repeated show() mView is taken out of the
        // earlier dialog's content before the new dialog adopts it.
        if (mView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        mDialog = new Dialog(mActivity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setOnDismissListener(dialog -> mCallback.onDismiss());
        mDialog.setContentView(mView);
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
        }
        mDialog.show();
    }

    @Override
    public void dismiss() {
        // Before the first show() there is no dialog, and nothing happens.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}

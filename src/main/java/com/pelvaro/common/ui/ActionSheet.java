/*
 * Builds a list of clickable rows from a menu resource, inside a view inflated once per sheet.
 * show() inflates the menu fresh and lets the callback adjust it. It then rebuilds the rows below
 * the first child, skipping hidden items and appending a cancel row when showCancelMenu(true) was
 * called. This base class never puts the view on screen, and its dismiss() does nothing;
 * subclasses display mView and override dismiss().
 */
package com.pelvaro.common.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelvaro.media.R;

/**
 * A list of actions from a menu resource, with an optional title and cancel row. show() lets the
 * callback prepare the menu and builds the view (mView); subclasses put that view on screen.
 * Picking a row hands the item to the callback and dismisses the sheet.
 */
public class ActionSheet {

    public interface IActionSheetCallback {
        void onPrepareActionSheetView(Menu menu);

        void onActionSheetOptionClick(MenuItem item);

        void onDismiss();
    }

    protected final Activity mActivity;
    protected View mView;
    protected IActionSheetCallback mCallback;
    private final String mTitle;
    private final int mMenuRes;
    private boolean mShowCancel;

    public ActionSheet(Activity activity, int menuRes, IActionSheetCallback callback) {
        this(activity, null, menuRes, callback);
    }

    public ActionSheet(Activity activity, String title, int menuRes, IActionSheetCallback callback) {
        mActivity = activity;
        mTitle = title;
        mMenuRes = menuRes;
        mCallback = callback;
        mView = activity.getLayoutInflater().inflate(R.layout.action_sheet, null);
    }

    public void showCancelMenu(boolean show) {
        mShowCancel = show;
    }

    public void show() {
        // The PopupMenu only supplies an empty Menu and an inflater; it is never shown.
        PopupMenu holder = new PopupMenu(mActivity, mView);
        Menu menu = holder.getMenu();
        holder.getMenuInflater().inflate(mMenuRes, menu);
        mCallback.onPrepareActionSheetView(menu);

        LinearLayout items = (LinearLayout) mView;
        // Every child but the first is removed, so calling show() again replaces the rows instead
        // of adding to them.
        items.removeViews(1, items.getChildCount() - 1);
        TextView title = (TextView) mView.findViewById(R.id.action_sheet_title);
        title.setText(mTitle);
        title.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                // The sheet is dismissed before the item reaches the callback.
                items.addView(row(item.getTitle(), item.isEnabled(), v -> {
                    dismiss();
                    mCallback.onActionSheetOptionClick(item);
                }));
            }
        }
        if (mShowCancel) {
            items.addView(row(mActivity.getString(android.R.string.cancel), true, v -> dismiss()));
        }
    }

    private TextView row(CharSequence text, boolean enabled, View.OnClickListener listener) {
        TextView row = new TextView(mActivity);
        // Padding is 16dp in pixels. Vertically it is pad/2 + pad/4 with integer division: at
        // density 2, pad is 32, and top and bottom each get 16 + 8 = 24 pixels.
        int pad = Math.round(16 * mActivity.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad / 2 + pad / 4, pad, pad / 2 + pad / 4);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setText(text);
        row.setEnabled(enabled);
        TypedValue background = new TypedValue();
        // The theme's selectable background, for press feedback, is used only when the theme
        // defines it.
        if (mActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            row.setBackgroundResource(background.resourceId);
        }
        row.setOnClickListener(listener);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Does nothing here; subclasses that show mView close it.
     */
    public void dismiss() {
    }

    /** The height of the built view at getWidth(). */
    protected int getHeight() {
        // Measures at exactly getWidth() with unbounded height, so the result is the height all
        // current rows need; rows exist only after show().
        mView.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return mView.getMeasuredHeight();
    }

    protected int getWidth() {
        return mActivity.getResources().getDisplayMetrics().widthPixels;
    }
}

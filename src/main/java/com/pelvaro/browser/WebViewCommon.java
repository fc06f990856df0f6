/*
 * Static helpers that style the support action bar and its toolbar. drawActionBarTitle passes the
 * activity's own action bar to drawActionBarWithTitleCentered. That method inflates a custom
 * layout, sets a centred title and either hides or wires up a back button. It then makes the
 * custom view the only thing the bar shows and strips the parent toolbar's padding and insets. A
 * separate helper gives every toolbar child an equal share of the screen width.
 */
package com.pelvaro.browser;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import citrix.android.view.ViewGroup;

public class WebViewCommon {

    public static void drawActionBarWithTitleCentered(final AppCompatActivity activity, ActionBar actionBar, int titleResId, boolean hideBackButton) {
        // The view is inflated with no parent, so the layout's root params are not used. The bar
        // gets its own params when setCustomView is called below.
        View toolbarView = activity.getLayoutInflater().inflate(R.layout.action_bar_center_title_with_back, null);

        // Each lookup is null-checked, so a layout without a title or back image just skips that
        // step.
        TextView titleTextView = (TextView) citrix.android.view.View.findViewById(toolbarView, R.id.title);
        if (titleTextView != null) {
            titleTextView.setText(titleResId);
        }
        View backButton = citrix.android.view.View.findViewById(toolbarView, R.id.image_back);
        if (backButton != null) {
            if (hideBackButton) {
                // GONE makes the hidden button take no space, which keeps the title centred.
                backButton.setVisibility(View.GONE);
            } else {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.onBackPressed();
                    }
                });
            }
        }

        actionBar.setCustomView(toolbarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        actionBar.setDisplayShowHomeEnabled(false);
        // Setting only DISPLAY_SHOW_CUSTOM clears the other display flags, so the bar shows only
        // the custom view.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.app_actionbar_background_color)));

        // Zero elevation removes the bar's shadow under the flat background colour.
        actionBar.setElevation(0);
        // Removing parent toolbar insets
        setInsetsForParentToolBar(toolbarView);
    }

    public static void drawActionBarTitle(AppCompatActivity activity, int titleResId, boolean hideBackButton) {
        drawActionBarWithTitleCentered(activity, activity.getSupportActionBar(), titleResId, hideBackButton);
    }

    /**
     * Call this only after the view is the action bar's custom view. Its parent is cast to
     * Toolbar, and that parent exists only once the view is attached.
     */
    public static void setInsetsForParentToolBar(View customView) {
        Toolbar toolbar = (Toolbar) customView.getParent();
        // to remove the inset left and right padding on toolbar
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
    }

    /**
     * The toolbar needs at least one child, because the screen width is divided by the child
     * count. For example, 1080 px with 4 children gives each child 270 px.
     */
    public static void setMenuItemsAtEqualDistanceInToolbar(Toolbar toolbar) {
        // to remove the inset left and right padding on toolbar
        toolbar.setContentInsetsAbsolute(0, 0);
        // get total width of screen
        int totalWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        // equal width distribution
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(totalWidth / ViewGroup.getChildCount(toolbar), Toolbar.LayoutParams.MATCH_PARENT);
        // update layout params for toolbar childs
        for (int i = 0; i < ViewGroup.getChildCount(toolbar); i++) {
            // All children share the single params instance built above.
            ViewGroup.getChildAt(toolbar, i).setLayoutParams(params);
        }
    }
}

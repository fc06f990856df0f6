package com.pelvaro.util;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;

/**
 * Text selection controls for the address bar.
 */
public final class AutoCompleteTextViewUtils {
    private static final int[] KEPT_ITEMS = {
            android.R.id.cut, android.R.id.copy, android.R.id.paste, android.R.id.selectAll};

    private AutoCompleteTextViewUtils() {
    }

    /**
     * The selection menu of the text view offers only cut, copy, paste and select all, so the
     * address cannot be handed to other apps from it.
     */
    public static void setCustomCopyTextControls(AutoCompleteTextView textView, Activity activity) {
        textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                for (int i = menu.size() - 1; i >= 0; i--) {
                    int id = menu.getItem(i).getItemId();
                    if (!isKept(id)) {
                        menu.removeItem(id);
                    }
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    static boolean isKept(int id) {
        for (int kept : KEPT_ITEMS) {
            if (kept == id) {
                return true;
            }
        }
        return false;
    }
}

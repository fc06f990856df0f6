/*
 * Carries an id, a title and a pending intent across a Parcel. populateAttachmentOptions adds one
 * overflow menu item per option, keyed by the option's id. When the host finds that id among the
 * selected items, it calls onClick, which sends the pending intent with a copy of the activity's
 * intent as fill-in. The option id is both the menu item id and the lookup key.
 */
package com.pelvaro.media;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import com.pelvaro.Log;

import java.util.ArrayList;

/**
 * One action the app that sent an attachment offers on it (for example "save" or "forward"). It
 * travels in the preview intent's extra com.pelvaro.common.intent.extra.ATTACHMENT_OPTIONS, shows as
 * an options-menu item, and on a click sends its pending intent back to that app, with the previewed
 * file's intent as fill-in.
 */
public class AttachmentOption implements Parcelable {

    private static final String TAG = "AttachmentOption";

    private final int mOptionId;
    private final String mTitle;
    private final PendingIntent mPendingIntent;

    public AttachmentOption(int optionId, String title, PendingIntent pendingIntent) {
        mOptionId = optionId;
        mTitle = title;
        mPendingIntent = pendingIntent;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (int, string, pending
     * intent); changing one side without the other corrupts every option read from a parcel.
     */
    protected AttachmentOption(Parcel in) {
        mOptionId = in.readInt();
        mTitle = in.readString();
        mPendingIntent = PendingIntent.readPendingIntentOrNullFromParcel(in);
    }

    public static void populateAttachmentOptions(Menu menu, ArrayList<AttachmentOption> options) {
        if (menu == null || options == null) {
            return;
        }
        for (AttachmentOption option : options) {
            // An id already in the menu is skipped. Calling this again adds no duplicates, and on
            // a clash the existing item keeps its title.
            if (menu.findItem(option.mOptionId) == null) {
                MenuItem item = menu.add(Menu.NONE, option.mOptionId, Menu.NONE, option.mTitle);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    public int getOptionId() {
        return mOptionId;
    }

    public void onClick(Activity activity) {
        // An option with no pending intent, which a parcel may hold, still shows in the menu but
        // does nothing when clicked.
        if (mPendingIntent == null) {
            return;
        }
        try {
            // The fill-in is a copy of the intent that opened this activity. Under Intent.fillIn
            // rules it only supplies fields the sender's pending intent left empty. The result
            // code is 0.
            mPendingIntent.send(activity, 0, new Intent(activity.getIntent()));
        } catch (PendingIntent.CanceledException e) {
            // A cancelled pending intent is only logged, so the click has no effect.
            Log.w(TAG, "Attachment option " + mOptionId + " was cancelled by its app");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mOptionId);
        dest.writeString(mTitle);
        PendingIntent.writePendingIntentOrNullToParcel(mPendingIntent, dest);
    }

    public static final Creator<AttachmentOption> CREATOR = new Creator<AttachmentOption>() {
        @Override
        public AttachmentOption createFromParcel(Parcel in) {
            return new AttachmentOption(in);
        }

        @Override
        public AttachmentOption[] newArray(int size) {
            return new AttachmentOption[size];
        }
    };
}

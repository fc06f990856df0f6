/*
 * Builds and shows an "open with" list for an intent. showResolverDialog stores the intent in the
 * fragment arguments, and onCreateDialog reads it back to build one row per choice. The chooser's
 * initial intents come first, as given, then one explicit copy of the target intent for each
 * activity from getResolvedIntents. A click passes the matching intent to the callback set by
 * setCallback; a cancel reaches the hosting activity if it implements DialogCancelListener.
 */
package com.pelvaro.common.activitylauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The "open with" picker: lists the activities that answer an intent (for a chooser intent, its
 * target and initial intents) and hands the picked one, as an explicit intent, to the callback.
 * Cancelling tells the activity when it is a DialogCancelListener.
 */
public class ResolverFragment extends DialogFragment {
    private static final String TAG = "ResolverFragment";
    private static final String ARG_INTENT = "intent";

    public interface Callback {
        void setIntent(Intent intent);
    }

    public interface DialogCancelListener {
        void handleDialogCancel(DialogInterface dialog);
    }

    private Callback mCallback;

    /** Shows the picker for the intent; null when the activity is finishing. */
    public static ResolverFragment showResolverDialog(Activity activity, Intent intent) {
        // A finishing activity gets no dialog and the caller gets null, so the result must be
        // null-checked.
        if (activity.isFinishing()) {
            return null;
        }
        ResolverFragment fragment = new ResolverFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_INTENT, intent);
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), TAG);
        return fragment;
    }

    /** The activities that answer the intent (the chooser's target for a chooser intent). */
    public static List<ResolveInfo> getResolvedIntents(Activity activity, Intent intent) {
        Intent target = intent;
        Parcelable extra = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // A chooser intent is unwrapped only when its EXTRA_INTENT really is an Intent; otherwise
        // the intent itself is queried.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && extra instanceof Intent) {
            target = (Intent) extra;
        }
        return activity.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Intent intent = getArguments().getParcelable(ARG_INTENT);
        final List<Intent> choices = new ArrayList<>();
        final List<CharSequence> labels = new ArrayList<>();
        PackageManager pm = getActivity().getPackageManager();
        Parcelable[] initial = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        if (initial != null) {
            for (Parcelable p : initial) {
                if (p instanceof Intent) {
                    Intent i = (Intent) p;
                    ResolveInfo info = pm.resolveActivity(i, 0);
                    choices.add(i);
                    // An initial intent that no activity resolves is still offered, labelled with
                    // its toString text.
                    labels.add(info != null ? info.loadLabel(pm) : i.toString());
                }
            }
        }
        Parcelable extra = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // Same unwrapping as getResolvedIntents, so each resolved activity gets a copy of the
        // intent it was resolved for.
        Intent target = Intent.ACTION_CHOOSER.equals(intent.getAction()) && extra instanceof Intent ? (Intent) extra : intent;
        for (ResolveInfo info : getResolvedIntents(getActivity(), intent)) {
            Intent i = new Intent(target);
            // Setting the component turns the copy into an explicit intent for just that activity;
            // the target itself stays unchanged.
            i.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            choices.add(i);
            labels.add(info.loadLabel(pm));
        }
        CharSequence title = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> {
                    // choices and labels are filled in step, so which indexes both: with two
                    // initial intents and three resolved activities, rows 0 and 1 are the initial
                    // intents and rows 2 to 4 the explicit copies. Without a callback a click just
                    // closes the list.
                    if (mCallback != null) {
                        mCallback.setIntent(choices.get(which));
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getActivity() instanceof DialogCancelListener) {
            ((DialogCancelListener) getActivity()).handleDialogCancel(dialog);
        }
    }
}

/*
 * Prefills label and URL fields from the arguments. Whether the id argument is present decides
 * edit or add mode, which picks both the dialog title and the background task that save starts. On
 * Save, both fields are trimmed; if the URL is not empty, the row's label and url are updated
 * through UpdateBookMark, or a new bookmark with the stored favicon is inserted through
 * InsertBookmark. Either task gets the registered callback. Instances must come from one of the
 * two newInstance overloads so the arguments exist.
 */
package com.pelvaro.browser.bookmark;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pelvaro.browser.R;

/**
 * Asks for a bookmark's name and address. Made with a favicon it adds a bookmark (InsertBookmark);
 * made with a row id it edits that row (UpdateBookMark).
 */
public class AddBookmarkDialogFragment extends DialogFragment {

    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";
    private static final String ARG_FAVICON = "favicon";
    private static final String ARG_ID = "id";

    public interface IBookMarkUpdateCallbacks {
        void onItemUpdated();

        void onItemAdded();
    }

    private IBookMarkUpdateCallbacks mCallback;

    /**
     * Add mode: no id key is stored, so onCreateDialog treats the dialog as a new bookmark.
     */
    public static AddBookmarkDialogFragment newInstance(String url, String title, byte[] favicon) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        args.putByteArray(ARG_FAVICON, favicon);
        AddBookmarkDialogFragment fragment = new AddBookmarkDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Edit mode: storing the id, even 0, is what makes containsKey report edit mode.
     */
    public static AddBookmarkDialogFragment newInstance(String url, String title, long id) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        args.putLong(ARG_ID, id);
        AddBookmarkDialogFragment fragment = new AddBookmarkDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void registerCallback(IBookMarkUpdateCallbacks callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final boolean isEdit = args.containsKey(ARG_ID);
        View view = getActivity().getLayoutInflater().inflate(R.layout.add_bookmark_dialog, null);
        final EditText label = (EditText) view.findViewById(R.id.bookmark_label_edit);
        final EditText url = (EditText) view.findViewById(R.id.bookmark_url_edit);
        label.setText(args.getString(ARG_TITLE));
        url.setText(args.getString(ARG_URL));

        return new AlertDialog.Builder(getActivity())
                .setTitle(isEdit ? R.string.bookmark_edit_title : R.string.bookmark_add_title)
                .setView(view)
                .setPositiveButton(R.string.bookmark_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Field values are read when Save is pressed, not when the dialog is
                        // built.
                        save(isEdit, label.getText().toString().trim(), url.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.bookmark_cancel, null)
                .create();
    }

    private void save(boolean isEdit, String label, String url) {
        // A URL that is empty after trimming saves nothing and calls no callback, yet the dialog
        // still closes.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The background tasks get the application context rather than the activity.
        Context context = getActivity().getApplicationContext();
        if (isEdit) {
            // Only label and url are written. The row's favicon, image and flags keep their stored
            // values.
            ContentValues values = new ContentValues();
            values.put("label", label);
            values.put("url", url);
            new UpdateBookMark(context, getArguments().getLong(ARG_ID), values, mCallback).execute();
        } else {
            // In add mode the favicon is whatever byte array was given to newInstance.
            new InsertBookmark(context, label, url, getArguments().getByteArray(ARG_FAVICON), true, mCallback).execute();
        }
    }
}

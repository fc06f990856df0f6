/*
 * Builds an AlertDialog around one text field, prefilled from the arguments that newInstance
 * stores. Save passes the trimmed text to the callback given through setCallback. Instances must
 * come from newInstance so that getArguments is not null in onCreateDialog. The callback lives
 * only in a field, not in the arguments, so an instance recreated without a new setCallback call
 * has none.
 */
package com.pelvaro.browser.archive;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.browser.R;

/**
 * Asks for the name of the page to save offline (the page's title, or its URL, to start with);
 * Save hands the name to the callback.
 */
public class AddArchiveDialogFragment extends DialogFragment {
    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";

    public interface IAddArchiveDialogFragmentCallbacks {
        void onSaveClicked(String label);
    }

    /**
     * Null until setCallback is called; Save checks for it.
     */
    private IAddArchiveDialogFragmentCallbacks mCallback;

    public static AddArchiveDialogFragment newInstance(String url, String title) {
        AddArchiveDialogFragment fragment = new AddArchiveDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(IAddArchiveDialogFragmentCallbacks callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.add_archive_dialog, null);
        final EditText label = (EditText) view.findViewById(R.id.archive_label);
        String title = getArguments().getString(ARG_TITLE);
        // A null or empty title falls back to the URL. For example, title "" shows the URL, while
        // title "News" shows "News".
        label.setText(TextUtils.isEmpty(title) ? getArguments().getString(ARG_URL) : title);
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.save_offline_title)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // Without a callback, Save only closes the dialog. The label passed on may be
                    // empty after trimming.
                    if (mCallback != null) {
                        mCallback.onSaveClicked(label.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.strCancel, null)
                .create();
    }
}

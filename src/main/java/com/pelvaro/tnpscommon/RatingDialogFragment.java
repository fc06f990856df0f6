package com.pelvaro.tnpscommon;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pelvaro.secureappscommon.databinding.RatingDialogBinding;

/**
 * The rating dialog: the rating dialog layout bound to a RatingViewModel, which takes the user
 * through rating, feedback or an issue report and closes the dialog when done.
 */
public class RatingDialogFragment extends DialogFragment implements RatingViewModel.RatingDialogEventListener {
    private static final String ARG_MAIL_SUBJECT = "mailSubject";
    private static final String ARG_APP_NAME = "appName";
    private static final String ARG_THEME = "theme";
    private static final String ARG_FOR_SPECIALIZED = "forSpecialized";
    private static final String ARG_SUPPORT_EMAIL = "xmSupportEmail";
    /** The theme argument for a tablet: the dialog keeps its own width there. */
    public static final int THEME_TABLET = 2;

    private RatingDialogBinding mBinding;

    /**
     * @param theme          1 on a phone (full width), 2 on a tablet
     * @param forSpecialized true when feedback and issue reports cannot be sent from this device
     */
    public static RatingDialogFragment newInstance(String mailSubject, String appName, int theme,
                                                   boolean forSpecialized, String xmSupportEmail) {
        RatingDialogFragment fragment = new RatingDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MAIL_SUBJECT, mailSubject);
        args.putString(ARG_APP_NAME, appName);
        args.putInt(ARG_THEME, theme);
        args.putBoolean(ARG_FOR_SPECIALIZED, forSpecialized);
        args.putString(ARG_SUPPORT_EMAIL, xmSupportEmail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        mBinding = RatingDialogBinding.inflate(inflater, container, false);
        RatingViewModel model = new RatingViewModel(getActivity(), this, args.getString(ARG_MAIL_SUBJECT),
                args.getString(ARG_APP_NAME), args.getBoolean(ARG_FOR_SPECIALIZED), args.getString(ARG_SUPPORT_EMAIL));
        mBinding.setRatingViewModel(model);
        mBinding.executePendingBindings();
        mBinding.techincalFeedbackText.setMovementMethod(LinkMovementMethod.getInstance());
        return mBinding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null && getArguments().getInt(ARG_THEME) != THEME_TABLET) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    RatingDialogBinding getBinding() {
        return mBinding;
    }

    @Override
    public void onDialogDismissed() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}

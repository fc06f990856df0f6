/*
 * Runs the app-rating dialog through data-bound observable flags and text fields. Taps arrive in
 * onButtonPressed, which reads the view id. Each choice reports to the RatingTriggerManager
 * singleton, switches which page the bound layout shows, and then dismisses through the listener,
 * either at once or, after a feedback send is handed off, on a main-thread delay. Feedback text
 * typed by the user enables the submit button. It is sent as a custom send intent when some app
 * handles that intent; otherwise the text is passed to the trigger manager instead.
 */
package com.pelvaro.tnpscommon;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.databinding.Observable;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;

import citrix.android.content.pm.PackageManager;

import com.pelvaro.Log;
import com.pelvaro.secureappscommon.R;

import java.util.List;

public class RatingViewModel {

    private static final String TAG = "RatingViewModel";
    /**
     * The four mShow*View flags work as a one-of-four page switch: rating starts true, and every
     * branch that changes page sets exactly one flag true and the other three false.
     */
    public ObservableBoolean mShowFeedbackView = new ObservableBoolean(false);
    public ObservableBoolean mShowPositiveView = new ObservableBoolean(false);
    public ObservableBoolean mShowRatingView = new ObservableBoolean(true);
    public ObservableBoolean mShowSuccessView = new ObservableBoolean(false);
    /**
     * Kept in step with mFeedbackText by the callback registered in the constructor.
     */
    public ObservableBoolean mEnableSubmitButton = new ObservableBoolean(false);
    /**
     * Holds the inverse of forSpecialized. When false, the bad smiley picks a different prompt and
     * the close button may record an ignored response.
     */
    public ObservableBoolean mShowFeedbackAndReportIssue = new ObservableBoolean(true);
    public ObservableField<String> mFeedbackText = new ObservableField<>();
    public Observable.OnPropertyChangedCallback mTriggerObserver;
    public ObservableField<SpannableString> mTechnicalProblemText = new ObservableField<>();
    /**
     * Starts as the info text formatted with the app name. It is replaced by the positive or
     * negative prompt once the user taps a smiley.
     */
    public ObservableField<String> infoText;
    public Observable.OnPropertyChangedCallback mShowRatingViewObserver;
    private Context mContext;
    private RatingDialogEventListener mRatingDialogListener;
    /**
     * Only enabletestMode sets this. It makes sendFeedbackIntent treat the send as resolvable
     * without starting any activity.
     */
    private boolean mIsInTestMode = false;
    private String mXMSupportEmailAddress = null;
    /**
     * Bound to the main looper, so the delayed dismissal in sendFeedbackIntent runs on the UI
     * thread.
     */
    private Handler mHandler;
    private String mFeedbackMailSubject;
    public RatingViewModel(Context context, RatingDialogEventListener ratingDialogListener, String feedbackMailSubject, String appName, boolean forSpecialized, String xmSupportEmailAddress) {
        this.mContext = context;
        this.mRatingDialogListener = ratingDialogListener;
        this.infoText = new ObservableField<>(citrix.android.content.Context.getString(mContext, R.string.info_text, appName));
        mFeedbackText.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable observable, int i) {
                // Runs on every set of the feedback text. For example, "" disables submit and "ok"
                // enables it.
                if(mFeedbackText.get().length() > 0) {
                    mEnableSubmitButton.set(true);
                } else {
                    mEnableSubmitButton.set(false);
                }
            }
        });
        mHandler = new Handler(citrix.android.content.Context.getMainLooper(mContext));
        this.mFeedbackMailSubject = feedbackMailSubject;
        String reportIssueText = citrix.android.content.Context.getString(mContext, R.string.report_issue);
        String technicalMessage = citrix.android.content.Context.getString(mContext, R.string.technical_feedback_text, reportIssueText);
        // The report-issue phrase is formatted into the technical message and then found again, so
        // that only that phrase becomes the tap target.
        mTechnicalProblemText.set(getClickableLink(technicalMessage, reportIssueText));
        mShowFeedbackAndReportIssue.set(!forSpecialized);
        this.mXMSupportEmailAddress = xmSupportEmailAddress;
    }

    public interface RatingDialogEventListener {
        void onDialogDismissed();
    }

    /**
     * Both branches tell the trigger manager first and then dismiss. True records a postponement,
     * and false records an ignored response.
     */
    public void onCloseDialog(boolean negativeResponse) {
        if(negativeResponse) {
            RatingTriggerManager.getInstance().onLaterClicked();
            mRatingDialogListener.onDialogDismissed();
            Log.d(TAG, "User pressed 'x' button");
        } else {
            RatingTriggerManager.getInstance().onResponded(RatingTriggerManager.ResponseType.IGNORED);
            mRatingDialogListener.onDialogDismissed();
            Log.d(TAG, "User pressed 'x' button but intent not resolved");
        }
    }

    public void onButtonPressed(View view) {
        int id = view.getId();

        if(id == R.id.rating_close_button) {
            // The result is false only when the feedback page is showing and report-issue is
            // hidden. For example, with forSpecialized true, closing after a bad-smiley tap
            // records IGNORED. From any other state the close counts as "later".
            boolean laterPressed = !(mShowFeedbackView.get() && !mShowFeedbackAndReportIssue.get());
            onCloseDialog(laterPressed);
        } else if(id == R.id.greatView) {
            RatingTriggerManager.getInstance().onTapGreatSmiley();
            infoText.set(citrix.android.content.Context.getString(mContext, R.string.positive_text));
            mShowPositiveView.set(true);
            mShowFeedbackView.set(false);
            mShowRatingView.set(false);
            mShowSuccessView.set(false);
            Log.d(TAG, "User responded with positive feedback");
        } else if(id == R.id.badView) {
            if (mShowFeedbackAndReportIssue.get()) {
                // With report-issue hidden, the prompt includes the support address when one was
                // given and is non-empty, and falls back to a plain send-feedback prompt
                // otherwise.
                tapBadSmiley(citrix.android.content.Context.getString(mContext, R.string.text_feedback_dialog));
            } else {
                if (mXMSupportEmailAddress != null && !mXMSupportEmailAddress.isEmpty()) {
                    tapBadSmiley(citrix.android.content.Context.getString(mContext, R.string.not_showing_report_issue_send_feedback, mXMSupportEmailAddress));
                } else {
                    tapBadSmiley(citrix.android.content.Context.getString(mContext, R.string.not_showing_send_feedback));
                }
            }
        } else if(id == R.id.notNowBtn) {
            RatingTriggerManager.getInstance().onLaterClicked();
            mRatingDialogListener.onDialogDismissed();
        } else if(id == R.id.btn_rate_it) {
            launchPlayStore();
            RatingTriggerManager.getInstance().onResponded(RatingTriggerManager.ResponseType.RATED);
            mRatingDialogListener.onDialogDismissed();
            Log.d(TAG, "User rated the app");
        } else if(id == R.id.btn_feedback_submit) {
            // The keyboard is hidden before sending because the page switches away from the text
            // field.
            InputMethodManager inputMethodManager = (InputMethodManager) citrix.android.content.Context.getSystemService(view.getContext(), Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            String feedback = mFeedbackText.get();
            // When the intent resolved, the text already travelled in the intent, so only the
            // response type is recorded. Otherwise the typed text goes to the trigger manager.
            if(sendFeedbackIntent()) {
                RatingTriggerManager.getInstance().onResponded(RatingTriggerManager.ResponseType.FEEDBACK_GIVEN);
            } else {
                RatingTriggerManager.getInstance().onResponded(RatingTriggerManager.ResponseType.FEEDBACK_GIVEN, feedback);
            }
            Log.d(TAG, "User sent feedback");
        }
    }

    private void tapBadSmiley(String text) {
        RatingTriggerManager.getInstance().onTapBadSmiley();
        infoText.set(text);
        mShowFeedbackView.set(true);
        mShowPositiveView.set(false);
        mShowRatingView.set(false);
        mShowSuccessView.set(false);
        Log.d(TAG, "User responded with negative feedback and showing feedback and report issue");
    }

    /**
     * Returns false only when starting the store view intent throws ActivityNotFoundException.
     */
    public boolean launchPlayStore() {
        try {
            Intent intent = citrix.android.content.Intent.createObject("android.intent.action.VIEW", Uri.parse("market://details?id=" + citrix.android.content.Context.getPackageName(mContext)));
            // NEW_TASK is set because mContext is a plain Context, not necessarily an Activity.
            citrix.android.content.Intent.setFlags(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            citrix.android.content.Context.startActivity(mContext, intent);
        }
        catch (ActivityNotFoundException anfe) {
            return false;
        }
        return true;
    }

    private boolean sendFeedbackIntent() {
        // Builds the custom send action with recipient, subject, body, and the extras for progress
        // and display message. The body is the current feedback text.
        Intent intent = citrix.android.content.Intent.createObject("com.pelvaro.email.intent.action.SEND_AUTOMATIC_MESSAGE");
        citrix.android.content.Intent.putExtra(intent, Intent.EXTRA_EMAIL, new String[] {"feedback@support.example"});
        citrix.android.content.Intent.putExtra(intent, Intent.EXTRA_SUBJECT, mFeedbackMailSubject);
        citrix.android.content.Intent.putExtra(intent, Intent.EXTRA_TEXT, mFeedbackText.get());
        citrix.android.content.Intent.putExtra(intent,"com.pelvaro.email.intent.extra.SHOW_PROGRESS", false);
        citrix.android.content.Intent.putExtra(intent,"com.pelvaro.email.intent.extra.DISPLAY_MESSAGE", citrix.android.content.Context.getString(mContext, R.string.progress_text_feedback));

        // An empty result means no installed app handles the custom action, unless test mode
        // overrides the check.
        List<ResolveInfo> activitiesList = PackageManager.queryIntentActivities(citrix.android.content.Context.getPackageManager(mContext), intent, 0);
        if(activitiesList.size() > 0 || mIsInTestMode) {
            mShowSuccessView.set(true);
            mShowFeedbackView.set(false);
            mShowPositiveView.set(false);
            mShowRatingView.set(false);
            // When in test mode, avoid initiating Intent
            if (!mIsInTestMode)
            {
                citrix.android.content.Intent.setFlags(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                citrix.android.content.Context.startActivity(mContext, intent);
            }
            // The 2500 ms delay keeps the success page visible before the dialog closes.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRatingDialogListener.onDialogDismissed();
                }
            }, 2500);
            return true;
        }
        // With no handler, the dialog closes at once and no success page is shown. The false
        // result tells the caller to hand the text to the trigger manager.
        mRatingDialogListener.onDialogDismissed();
        return false;
    }


    /**
     * Must be called before the submit button is pressed for it to affect sendFeedbackIntent.
     */
    public void enabletestMode()
    {
        mIsInTestMode = true;
    }

    /**
     * Wraps the message in a SpannableString whose report-issue phrase reports the issue and
     * closes the dialog when tapped.
     */
    private SpannableString getClickableLink(String technicalMessage, String reportIssueText) {
        SpannableString ss = new SpannableString(technicalMessage);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                RatingTriggerManager.getInstance().reportIssue();
                mRatingDialogListener.onDialogDismissed();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Uses the paint's own link colour and drops the underline, so the phrase looks
                // like a link without standard link styling.
                ds.setColor(ds.linkColor); // highlight color
                ds.setUnderlineText(false);
            }
        };
        // The span covers the first occurrence of the phrase, end-exclusive. For example, a
        // 12-character phrase at index 10 spans 10 to 22.
        int start = technicalMessage.indexOf(reportIssueText);
        ss.setSpan(clickableSpan, start, start + reportIssueText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

}

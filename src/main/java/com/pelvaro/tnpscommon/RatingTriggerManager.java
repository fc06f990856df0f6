package com.pelvaro.tnpscommon;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.Log;

/**
 * Decides when to ask the user to rate the app, and passes the user's answers on. The app
 * counts launches and pages opened; once both reach their thresholds (and a month has passed
 * since the user was last asked), the next observer that registers with a network is asked to
 * show the rating dialog. A rating or feedback ends the asking until the next app version;
 * "later" or closing the dialog starts the counts again.
 */
public final class RatingTriggerManager {
    private static final String TAG = "RatingTriggerManager";
    private static final String PREFS = "tnps";
    private static final String KEY_VERSION = "version";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_URLS = "urls";
    private static final String KEY_LAST_ASKED = "lastAsked";
    private static final String KEY_RESPONDED = "responded";
    static final int LAUNCH_THRESHOLD = 5;
    static final int URL_THRESHOLD = 10;
    static final long ASK_INTERVAL_MS = 30L * 24 * 60 * 60 * 1000;

    public enum ResponseType {
        IGNORED,
        RATED,
        FEEDBACK_GIVEN
    }

    public interface RatingEventListener {
        void onDialogDismissed();

        void onAppRated();

        void onFeedbackGiven();

        void onFeedbackGiven(String feedback);

        void onTapGreatSmiley();

        void onTapBadSmiley();

        void showRatingDialog();

        void reportIssue();
    }

    private static final RatingTriggerManager sInstance = new RatingTriggerManager();
    private SharedPreferences mPrefs;
    private RatingEventListener mListener;

    private RatingTriggerManager() {
    }

    public static RatingTriggerManager getInstance() {
        return sInstance;
    }

    /** Opens the counts; a new app version starts them (and the asking) afresh. */
    public synchronized void initialize(Context context, String appVersion) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!String.valueOf(appVersion).equals(mPrefs.getString(KEY_VERSION, null))) {
            mPrefs.edit().clear().putString(KEY_VERSION, String.valueOf(appVersion)).apply();
        }
    }

    public synchronized void onAppLaunched() {
        increment(KEY_LAUNCHES);
    }

    public synchronized void onUrlOpened() {
        increment(KEY_URLS);
    }

    private void increment(String key) {
        if (mPrefs != null) {
            mPrefs.edit().putInt(key, mPrefs.getInt(key, 0) + 1).apply();
        }
    }

    synchronized boolean shouldAsk(boolean networkAvailable) {
        return networkAvailable && mPrefs != null
                && !mPrefs.getBoolean(KEY_RESPONDED, false)
                && mPrefs.getInt(KEY_LAUNCHES, 0) >= LAUNCH_THRESHOLD
                && mPrefs.getInt(KEY_URLS, 0) >= URL_THRESHOLD
                && System.currentTimeMillis() - mPrefs.getLong(KEY_LAST_ASKED, 0) >= ASK_INTERVAL_MS;
    }

    public void addTriggerObserver(RatingEventListener listener, boolean networkAvailable) {
        boolean ask;
        synchronized (this) {
            mListener = listener;
            ask = shouldAsk(networkAvailable);
            if (ask) {
                mPrefs.edit().putLong(KEY_LAST_ASKED, System.currentTimeMillis()).apply();
            }
        }
        if (ask) {
            Log.d(TAG, "Asking for a rating");
            listener.showRatingDialog();
        }
    }

    public synchronized void removeTriggerObserver() {
        mListener = null;
    }

    /** Ask again once the counts are reached again. */
    public void onLaterClicked() {
        restartCounts();
        RatingEventListener listener = mListener;
        if (listener != null) {
            listener.onDialogDismissed();
        }
    }

    public void onResponded(ResponseType type) {
        RatingEventListener listener = mListener;
        switch (type) {
            case IGNORED:
                onLaterClicked();
                break;
            case RATED:
                setResponded();
                if (listener != null) {
                    listener.onAppRated();
                }
                break;
            case FEEDBACK_GIVEN:
                setResponded();
                if (listener != null) {
                    listener.onFeedbackGiven();
                }
                break;
        }
    }

    /** Feedback that the mail app did not take: the app sends it another way. */
    public void onResponded(ResponseType type, String feedback) {
        setResponded();
        RatingEventListener listener = mListener;
        if (listener != null) {
            listener.onFeedbackGiven(feedback);
        }
    }

    public void onTapGreatSmiley() {
        RatingEventListener listener = mListener;
        if (listener != null) {
            listener.onTapGreatSmiley();
        }
    }

    public void onTapBadSmiley() {
        RatingEventListener listener = mListener;
        if (listener != null) {
            listener.onTapBadSmiley();
        }
    }

    public void reportIssue() {
        RatingEventListener listener = mListener;
        if (listener != null) {
            listener.reportIssue();
        }
    }

    private synchronized void restartCounts() {
        if (mPrefs != null) {
            mPrefs.edit().putInt(KEY_LAUNCHES, 0).putInt(KEY_URLS, 0).apply();
        }
    }

    private synchronized void setResponded() {
        if (mPrefs != null) {
            mPrefs.edit().putBoolean(KEY_RESPONDED, true).apply();
        }
    }
}

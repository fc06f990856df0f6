/*
 * Brings the rating trigger to its threshold in setup, lets the listener show the dialog, and then
 * each test takes one path through the dialog: the great smiley to the store page, the bad smiley
 * to mailed feedback, or "not now". The listener's callbacks go into one ordered list, and that
 * list is compared whole. Each test also checks the started activity intents or the counters and
 * flags kept in the "tnps" preferences. The setup also checks that the dialog is not shown too
 * early or while the observer is registered with false.
 */
package com.pelvaro.tnpscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.pelvaro.secureappscommon.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatingDialogFragmentTest {

    private Application mApp;
    private Activity mActivity;
    private RatingDialogFragment mDialog;
    /**
     * Holds listener callbacks in the order they fire; tests compare the whole list, so an extra,
     * missing or reordered event fails them.
     */
    private final List<String> mEvents = new ArrayList<>();

    /** The app's side of the trigger: show the dialog when asked, note the answers. */
    private final RatingTriggerManager.RatingEventListener mListener = new RatingTriggerManager.RatingEventListener() {
        @Override public void onDialogDismissed() { mEvents.add("later"); }
        @Override public void onAppRated() { mEvents.add("rated"); }
        @Override public void onFeedbackGiven() { mEvents.add("feedback"); }
        @Override public void onFeedbackGiven(String feedback) { mEvents.add("feedback:" + feedback); }
        @Override public void onTapGreatSmiley() { mEvents.add("great"); }
        @Override public void onTapBadSmiley() { mEvents.add("bad"); }
        @Override public void reportIssue() { mEvents.add("report"); }

        // This is the only place mDialog is set, so a null mDialog means the trigger has not asked
        // for the dialog yet.
        @Override
        public void showRatingDialog() {
            // The subject "Browser feedback" given here is what bad_sendsFeedbackByMail expects
            // back as the mail intent's EXTRA_SUBJECT.
            mDialog = RatingDialogFragment.newInstance("Browser feedback", "Browser", 1, false, null);
            mDialog.show(mActivity.getFragmentManager(), "rating");
        }
    };

    @Before
    public void reachTrigger() {
        mApp = RuntimeEnvironment.getApplication();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        RatingTriggerManager trigger = RatingTriggerManager.getInstance();
        trigger.initialize(mApp, "1.0");
        // Launches are brought exactly to LAUNCH_THRESHOLD and opened URLs to one short of
        // URL_THRESHOLD, so the single onUrlOpened below is the one that reaches the trigger.
        for (int i = 0; i < RatingTriggerManager.LAUNCH_THRESHOLD; i++) {
            trigger.onAppLaunched();
        }
        for (int i = 0; i < RatingTriggerManager.URL_THRESHOLD - 1; i++) {
            trigger.onUrlOpened();
        }
        // Registering with true while one page short must not show the dialog.
        trigger.addTriggerObserver(mListener, true);
        assertNull("one page short of the trigger", mDialog);
        trigger.onUrlOpened();
        // After the threshold is reached, registering with false must still not ask; only the
        // registration with true below may show it.
        trigger.addTriggerObserver(mListener, false);
        assertNull("offline: not asked", mDialog);
        trigger.addTriggerObserver(mListener, true);
        // The dialog is checked only after the main looper is idled, so any work the show posted
        // there has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mDialog.getDialog().isShowing());
    }

    /**
     * Idles after each click so that dismissals and activity starts triggered by the click have
     * happened before the caller asserts.
     */
    private void click(int id) {
        mDialog.getDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; the tests read the "responded", "launches" and "urls" keys
     * from this file.
     */
    private SharedPreferences counts() {
        return mApp.getSharedPreferences("tnps", 0);
    }

    @Test
    public void great_opensStorePage_andStopsAsking() {
        // The great smiley must reveal the rate button before it can be clicked.
        click(R.id.greatView);
        assertEquals(View.VISIBLE, mDialog.getDialog().findViewById(R.id.btn_rate_it).getVisibility());
        click(R.id.btn_rate_it);

        Intent store = shadowOf(mApp).getNextStartedActivity();
        assertEquals("market://details?id=" + mApp.getPackageName(), store.getDataString());
        assertEquals(List.of("great", "rated"), mEvents);
        assertFalse(mDialog.isAdded());
        // The test treats responded being true as the dialog no longer being asked for.
        assertTrue(counts().getBoolean("responded", false));
    }

    @Test
    public void bad_sendsFeedbackByMail() {
        // A resolvable activity is registered for this custom send action, so the app's feedback
        // path finds a mail app to start.
        Intent mail = new Intent("com.pelvaro.email.intent.action.SEND_AUTOMATIC_MESSAGE");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Send";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(mail, mailApp);

        click(R.id.badView);
        ((EditText) mDialog.getDialog().findViewById(R.id.edit_text_feedback)).setText("Pages load slowly");
        // Idles before checking isEnabled, so any work posted by the text change has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mDialog.getDialog().findViewById(R.id.btn_feedback_submit).isEnabled());
        click(R.id.btn_feedback_submit);

        Intent sent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(mail.getAction(), sent.getAction());
        assertEquals("Pages load slowly", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Browser feedback", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the no-argument onFeedbackGiven must fire; the String overload would add
        // "feedback:Pages load slowly" instead.
        assertEquals(List.of("bad", "feedback"), mEvents);
    }

    @Test
    public void later_remembered_countsStartAgain() {
        click(R.id.greatView);
        click(R.id.notNowBtn);

        assertFalse(mDialog.isAdded());
        assertEquals(List.of("great", "later"), mEvents);
        // The default of -1 tells a missing key apart from a reset: "not now" must write both
        // counters back to 0 while leaving responded false.
        assertEquals(0, counts().getInt("launches", -1));
        assertEquals(0, counts().getInt("urls", -1));
        assertFalse(counts().getBoolean("responded", false));
    }
}

/*
 * Exports the app's settings to a JSON file and hands that file to a mail app for sending. On
 * creation it prepares the file under internal storage, shows a non-cancellable progress
 * indicator, and passes itself to PreferenceMapper.exportPreferences. onPreferenceExported writes
 * the mapper as JSON with Gson, then either starts the mail app's automatic-send activity with the
 * file attached or shows an error dialog. The mail activity's result is passed on as this
 * activity's result, and the file is deleted when the activity is destroyed.
 */
package com.pelvaro.browser;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import citrix.android.app.Activity;
import citrix.android.content.pm.PackageManager;

import com.pelvaro.Log;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.settings.PreferenceMapper;
import com.pelvaro.mweutils.WorkProfileUtilsKt;
import com.pelvaro.common.ProgressFragment;
import com.pelvaro.util.Util;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class PreferenceExporterActivity extends BaseActivity {

    /**
     * Checked against this app's own package; the mail component is launched only when this app
     * holds this permission.
     */
    private final String WM_AUTOMAIL_PERMISSION = "com.pelvaro.mail.permission.SEND_AUTOMATIC_MESSAGE";
    private final static String PREFERENCE_FOLDER = "/pref/";
    private File mPreferenceFile;
    private PreferenceMapper mPreferenceMapper;
    /**
     * Extra keys and the action understood by the mail app's automatic-send activity: a message to
     * display, a self-send flag, and a flag to open the inbox on failure.
     */
    private static final String DISPLAY_MESSAGE = "com.pelvaro.email.intent.extra.DISPLAY_MESSAGE";
    private static final String IS_SELF_MAIL = "com.pelvaro.email.intent.extra.SEND_SELF";
    public static final String TO_INBOX_ON_FAILURE = "com.pelvaro.email.intent.extra.TAKE_USER_TO_INBOX_ON_FAILURE";
    private static final String INTENT_WM_AUTOMAIL = "com.pelvaro.email.intent.action.SEND_AUTOMATIC_MESSAGE";
    /**
     * Combined with the detected mail package to form an explicit component, so the intent reaches
     * only that one activity.
     */
    private static final String WM_AUTOMAIL_CLASS = "com.pelvaro.email.activity.SendAutomaticMessageActivity";
    private final String TAG = "PreferenceExporterActivity";

    @Override
    protected void ctx_onCreate(Bundle savedInstanceState) {
        super.ctx_onCreate(savedInstanceState);
        setContentView(R.layout.preference_exporter);

        // Initialize the file to store the preferences to.
        // Saved in the app's internal files directory under /pref/
        File dir = new File(Activity.getFilesDir(this) + PREFERENCE_FOLDER);
        // The return value is ignored; it is false when the folder already exists, and if the
        // folder really cannot be made, the FileWriter in onPreferenceExported throws and the
        // failure path runs.
        dir.mkdir();
        // A fixed name, so each export overwrites the previous file rather than adding a new one.
        mPreferenceFile = new File(dir, "SecureWeb_Settings.worxweb");

        // Show a progress indicator while the settings are being exported.
        new ProgressFragment.Builder(this, Activity.getString(this, R.string.exporting_settings))
                .setCancellable(false)
                .show();
        // Export the settings
        mPreferenceMapper = new PreferenceMapper();
        // The progress indicator is stopped again in onPreferenceExported, on both its failure
        // path and its success path.
        mPreferenceMapper.exportPreferences(this);
    }

    @Override
    protected void ctx_onActivityResult(int requestCode, int resultCode, Intent data) {
        super.ctx_onActivityResult(requestCode, resultCode, data);
        // pass along the resultCode so that the calling activity can see if this call was successful or not.
        this.setResult(resultCode);
        // Only OK and CANCELED end the activity here; any other result code is still forwarded but
        // leaves the activity open.
        if (resultCode == RESULT_OK) {
            showSuccessScreen();
        } else if(resultCode == RESULT_CANCELED) {
            AnalyticsHelper.sendEvent("SettingScreenEvents", "SettingsExported", "Failure", this);
            finish();
        }
    }

    /**
     * Both ways of closing the dialog, the close button and a cancel such as the back key, finish
     * the activity, so it never stays open behind a dismissed error.
     */
    public void createDialog(int titleTextId, int bodyTextId) {
        UserAlert.logAlertDialog(titleTextId, bodyTextId);
        String titleString = Activity.getString(this, titleTextId);
        String bodyString = Activity.getString(this, bodyTextId);
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme);
        builder.setMessage(bodyString);
        builder.setTitle(titleString);
        builder.setNegativeButton(R.string.close_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                PreferenceExporterActivity.this.finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // Without this listener, cancelling the dialog would leave an empty exporter screen open.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PreferenceExporterActivity.this.finish();
            }
        });
    }

    // Show success dialog at finish after successfully exporting
    private void showSuccessScreen() {
        // Shows the success text and then finishes the activity after a short delay.
        TextView awesome = (TextView) findViewById(R.id.textView);
        awesome.setVisibility(TextView.VISIBLE);
        // The no-argument Handler binds to the looper of the calling thread; called from
        // onActivityResult, that is the main thread, so the delayed task runs there.
        final Handler handler = new Handler();
        final TextView finalAwesome = awesome;
        AnalyticsHelper.sendEvent("SettingScreenEvents", "SettingsExported", "Success", this);
        // Delay in milliseconds: the success text is visible for 2000 ms, and then the activity
        // finishes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != finalAwesome) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finalAwesome.setVisibility(TextView.GONE);
                        }
                    });
                }
                PreferenceExporterActivity.this.finish();
            }
        }, 2000);
    }

    // Save settings to json, launch send appropriate intent depending on if Secure Mail is installed or not.
    public void onPreferenceExported() {
        // Convert the preference resource literal string to JSON object.
        String json = new Gson().toJson(mPreferenceMapper);
        // Saving the JSON Object to a file.
        FileWriter writer = null;
        // Becomes true only after write returns; a failure in close below resets it, because
        // FileWriter may still hold unflushed text that close would have written.
        boolean written = false;
        try {
            writer = new FileWriter(mPreferenceFile);
            writer.write(json);
            written = true;
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // A failed close can leave the file incomplete, so the export is treated as
                    // failed even though write succeeded.
                    written = false;
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }
        // On failure no mail app is launched: the progress indicator is stopped, CANCELED is
        // reported to the caller, and the activity ends.
        if (!written) {
            ProgressFragment.stopProgress(this);
            AnalyticsHelper.sendEvent("SettingScreenEvents", "SettingsExported", "Failure", this);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The authority must match a FileProvider declared by the app, and the file must lie
        // within that provider's configured paths, or getUriForFile throws.
        Uri zipUri = FileProvider.getUriForFile(this, "com.pelvaro.browser.zipfileprovider", mPreferenceFile);
        Intent intent = citrix.android.content.Intent.createObject(INTENT_WM_AUTOMAIL);
        citrix.android.content.Intent.putExtra(intent, Intent.EXTRA_SUBJECT, String.valueOf(Activity.getString(this, R.string.email_subject)));
        citrix.android.content.Intent.putExtra(intent, Intent.EXTRA_TEXT, String.valueOf(Activity.getString(this, R.string.email_body)));
        citrix.android.content.Intent.putExtra(intent, Intent.EXTRA_STREAM, zipUri);
        citrix.android.content.Intent.putExtra(intent, DISPLAY_MESSAGE, Activity.getString(this, R.string.preparing_email));
        citrix.android.content.Intent.putExtra(intent, TO_INBOX_ON_FAILURE, true);
        citrix.android.content.Intent.putExtra(intent, IS_SELF_MAIL, true);
        ProgressFragment.stopProgress(this);
        // Returns the package of a mail app that can handle the intent, or an empty or null value
        // when none is found.
        String mailPackage = Util.getSecureMailPackage(intent, Activity.getPackageManager(this), true);
        boolean wmAutomailPermission = PackageManager.checkPermission(Activity.getPackageManager(this), WM_AUTOMAIL_PERMISSION,
                Activity.getPackageName(this)) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        // Both conditions are needed: a mail package to target, and this app's permission to use
        // its automatic-send action.
        if (!TextUtils.isEmpty(mailPackage) && wmAutomailPermission) {
            // The content URI is private to this app; without this grant the mail app could not
            // read the attached file.
            Activity.grantUriPermission(this, mailPackage, zipUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            citrix.android.content.Intent.setComponent(intent, new ComponentName(mailPackage, WM_AUTOMAIL_CLASS));
            // Request code 0; the mail activity's result returns through ctx_onActivityResult.
            Activity.startActivityForResult(this, intent, 0);
        }
        else {
            // Picks the variant of the error message for work-profile mode.
            boolean workProfileMode = WorkProfileUtilsKt.isWorkspaceWorkProfileMode(MobileBrowserApplication.getCurrentApplicationContext());
            setResult(2); //To indicate that WorkspaceMail is not available.
            // Only show the error dialog while the activity is not finishing.
            if (!isFinishing()) {
                // Showing a dialog on an activity that is already finishing can fail, because its
                // window is being removed.
                int textContent = workProfileMode?R.string.worxmail_not_installed_message_MWE:R.string.worxmail_not_installed_message;
                createDialog(R.string.worxmail_not_installed_title, textContent);
            }
        }
    }

    @Override
    protected void ctx_onDestroy() {
        // Finally delete the file from the disk storage. The user need not keep the exported file around.
        boolean status = mPreferenceFile.delete();
        // delete returns false when the file was never written or is already gone; that case is
        // only logged.
        if (!status) {
            Log.w(TAG, "Failed to delete preference file");
        }
        super.ctx_onDestroy();
    }
}

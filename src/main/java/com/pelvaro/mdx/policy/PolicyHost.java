package com.pelvaro.mdx.policy;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.pelvaro.mdx.managers.AlertDialogPrompt;

/**
 * Where policy errors are shown: a screen of the app (ManagedAppController).
 */
public interface PolicyHost {

    /** Answers a permission request made for a policy. */
    interface PermissionCallback {
        void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults);
    }

    /** Shows the message while the check task runs; the task tells the host's handler its result. */
    void show(AsyncTask<Void, Void, Integer> task, int messageId);

    void show(AlertDialogPrompt prompt);

    Context getContext();

    Handler getHandler();

    void finish();
}

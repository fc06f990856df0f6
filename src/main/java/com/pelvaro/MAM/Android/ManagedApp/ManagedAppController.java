package com.pelvaro.MAM.Android.ManagedApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvaro.mdx.managers.AlertDialogPrompt;
import com.pelvaro.mdx.managers.ErrorManager;
import com.pelvaro.mdx.plugins.Management;
import com.pelvaro.mdx.plugins.ManagementHelper;
import com.pelvaro.mdx.policy.DeviceStatePolicyHandler;
import com.pelvaro.mdx.policy.DirectBootHelper;
import com.pelvaro.mdx.policy.EncryptionPolicyHandler;
import com.pelvaro.mdx.policy.PolicyError;
import com.pelvaro.mdx.policy.PolicyHandler;
import com.pelvaro.mdx.policy.PolicyHost;
import com.pelvaro.mdx.policy.PolicyManagerBase;
import com.pelvaro.mdx.policy.session.SessionPolicyHandler;

import java.io.File;
import java.util.List;

/**
 * The policy host of a managed screen: it registers with the ErrorManager, offers the reported
 * errors to its policy handlers (device and app state, encryption, session) and shows what they
 * decide. A code no handler knows is shown as an unhandled error.
 */
public class ManagedAppController extends PolicyManagerBase implements PolicyHost {

    public final Context context;
    public final Handler handler;
    public boolean recheckPending;
    public AlertDialogPrompt alertDialog;
    private AlertDialog progress;
    private final Activity activity;

    /** Check again: runs the device check, whose result may show the dialog again. */
    public final DialogInterface.OnClickListener checkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            recheckPending = true;
            show(ManagementHelper.getDeviceCheckAsyncTask(context, handler), RHelper.get_resource("CITRIX_MAM_CHECKING_DEVICE_AND_APP_STATE"));
        }
    };

    /** Quit: ends the screen. */
    public final DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /** Exit: ends the app's screens. */
    public final DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finishAffinity();
        }
    };

    public ManagedAppController(Activity activity) {
        this.activity = activity;
        this.context = activity;
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == Management.MSG_CHECK_DONE) {
                    onCheckDone(msg.arg1);
                }
            }
        };
        handlers.add(new DeviceStatePolicyHandler(new DirectBootHelper(activity)));
        handlers.add(new EncryptionPolicyHandler());
        handlers.add(new SessionPolicyHandler());
        ErrorManager.setHost(this);
    }

    /** The first handler that knows one of the codes shows it. */
    public void handleErrors(List<Integer> codes) {
        for (PolicyHandler policyHandler : handlers) {
            PolicyError error = policyHandler.translateError(context, codes);
            if (error != null) {
                alertDialog = null;
                policyHandler.handleError(this, error);
                if (alertDialog != null) {
                    show(alertDialog);
                }
                return;
            }
        }
        if (!codes.isEmpty()) {
            int code = codes.get(codes.size() - 1);
            new PolicyError(context.getString(RHelper.get_resource("CITRIX_MAM_UNHANDLED_ERROR_CODE"), code), code)
                    .handle(this);
        }
    }

    /** Runs each handler's compliance check (which reports what fails). */
    public void checkEdpCompliance() {
        for (PolicyHandler policyHandler : handlers) {
            policyHandler.checkEdpCompliance(context);
        }
    }

    private void onCheckDone(int code) {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        if (code != 0) {
            ErrorManager.reportError(code);
        }
    }

    /** The managed-app message of that resource name. */
    public String getString(String name) {
        return context.getString(RHelper.get_resource(name));
    }

    /** Removes the app's local data (the user is no longer entitled to the app). */
    public void cleanUp() {
        delete(context.getFilesDir());
        delete(context.getCacheDir());
    }

    private static void delete(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    delete(file);
                }
                file.delete();
            }
        }
    }

    @Override
    public void show(AsyncTask<Void, Void, Integer> task, int messageId) {
        if (progress == null) {
            progress = new AlertDialog.Builder(context).setMessage(messageId).setCancelable(false).show();
        }
        task.execute();
    }

    @Override
    public void show(AlertDialogPrompt prompt) {
        prompt.show();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void finish() {
        activity.finish();
    }
}

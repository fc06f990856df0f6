/*
 * Runs a short-lived activity that carries one of three authentication flows and reports the
 * outcome to the caller. The static starters launch it only while the app is in the foreground and
 * return false otherwise. handleIntent chooses the flow from the intent action. The Auth SDK and
 * Secure Hub flows save the caller's Messenger in replyMessenger, and handleResult later sends the
 * result through it and finishes. The STA ticket flow sets an activity result and finishes at
 * once, without using the messenger.
 */
package com.pelvaro.sdk.appcore.implementation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import draleVel.android.app.Activity;

import com.pelvaro.sdk.appcore.cem.CemMamClient;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.securehub.SecureHubBridge;
import com.pelvaro.sdk.appcore.securehub.SecureHubMamClient;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.logging.api.Logger;

public class MamClientAuthActivity extends Activity {

    private static final Logger logger = Logger.getLogger("MamClientAuthActivity");
    /**
     * Set by onAuthSdkAuth and onSecureHubAuth, and restored in ctx_onCreate after recreation;
     * handleResult sends through it, so it must be set before any result arrives.
     */
    Messenger replyMessenger;
    /**
     * A null intent is ignored, and a null or unknown action is only logged; none of these paths
     * calls finish, so the activity stays open.
     */
    private void handleIntent(Intent intent) {
        logger.enter("handleIntent", intent);
        if(intent != null) {
            String action = citrix.android.content.Intent.getAction(intent);
            if (action != null) {
                switch (action) {
                    case "com.pelvaro.sdk.intent.actionAuthSdkAuth":
                        onAuthSdkAuth(intent);
                        break;
                    case "com.pelvaro.sdk.intent.actionSecureHubAuth":
                        onSecureHubAuth(intent);
                        break;
                    case "com.pelvaro.sdk.intent.actionSTATicket":
                        onCemStaTicket(intent);
                        break;
                    default:
                        logger.warning("handleIntent unhandled action = " + action);
                        break;
                }
            } else {
                logger.warning("handleIntent got null action");
            }
        }
        logger.exit("handleIntent");
    }

    /**
     * Starts this activity from the caller's activity with startActivityForResult, so the outcome
     * comes back to that activity's onActivityResult under requestCode rather than through a
     * Messenger.
     */
    public static boolean startActivityForCemStaTicket(android.app.Activity activity, int requestCode, String pkceStaticket){
        logger.enter("startActivityForCemStaTicket");
        boolean result;
        if (AppUtils.isAppInForeground()) {
            Intent intent = citrix.android.content.Intent.createObject(activity, MamClientAuthActivity.class);
            citrix.android.content.Intent.setAction(intent, "com.pelvaro.sdk.intent.actionSTATicket");
            citrix.android.content.Intent.putExtra(intent, "STATicket", pkceStaticket);
            citrix.android.app.Activity.startActivityForResult(activity, intent, requestCode);
            result = true;
        } else {
            result = false;
        }
        logger.exit("startActivityForCemStaTicket");
        return result;
    }

    public static boolean startActivityForAuthSdk(Context context, Messenger messenger) {
        logger.enter("startActivityForAuthSdk");
        boolean result;
        if (AppUtils.isAppInForeground()) {
            Intent intent = citrix.android.content.Intent.createObject(context, MamClientAuthActivity.class);
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity, such as an application or service context.
            if (!(context instanceof android.app.Activity)) {
                citrix.android.content.Intent.setFlags(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            citrix.android.content.Intent.setAction(intent, "com.pelvaro.sdk.intent.actionAuthSdkAuth");
            citrix.android.content.Intent.putExtra(intent, "MVPNMessenger", messenger);
            citrix.android.content.Context.startActivity(context, intent);
            result = true;
        } else {
            result = false;
        }
        logger.exit("startActivityForAuthSdk");
        return result;
    }

    /**
     * Each of the four flags travels as an intent extra, and onSecureHubAuth passes the whole
     * intent, extras included, to SecureHubMamClient.launchActivity.
     */
    public static boolean startAuthActivity(Context context, Messenger messenger,
                                                        boolean refresh, boolean getPolicies,
                                                        boolean doDeviceCheck, boolean getSTATicket) {
        logger.enter("startActivityForSecureHubAuth");
        boolean result;
        if (AppUtils.isAppInForeground()) {
            Intent intent = citrix.android.content.Intent.createObject(context, MamClientAuthActivity.class);
            if (!(context instanceof android.app.Activity)) {
                citrix.android.content.Intent.setFlags(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            citrix.android.content.Intent.setAction(intent, "com.pelvaro.sdk.intent.actionSecureHubAuth");
            citrix.android.content.Intent.putExtra(intent, "MVPNMessenger", messenger);
            citrix.android.content.Intent.putExtra(intent, "Refresh", refresh);
            citrix.android.content.Intent.putExtra(intent, "GetPolicies", getPolicies);
            citrix.android.content.Intent.putExtra(intent, "DoDeviceCheck", doDeviceCheck);
            citrix.android.content.Intent.putExtra(intent, "GetSTATicket", getSTATicket);
            citrix.android.content.Context.startActivity(context, intent);
            result = true;
        } else {
            result = false;
        }
        logger.exit("startActivityForSecureHubAuth");
        return result;
    }

    private void onAuthSdkAuth(Intent intent) {
        logger.enter("onAuthSdkAuth");
        // The messenger is saved before the flow starts because handleResult replies only through
        // replyMessenger.
        replyMessenger = (Messenger) citrix.android.content.Intent.getParcelableExtra(intent, "MVPNMessenger");
        CemMamClient.startAuthSdkAuth(this);
        logger.exit("onAuthSdkAuth");
    }

    private void onCemStaTicket(Intent intent) {
        logger.enter("onCEMStaTicket");
        String authority = citrix.android.content.Intent.getStringExtra(intent, "STATicket");
        // A non-empty ticket returns RESULT_OK with the incoming intent itself as the result data,
        // so the caller gets its own "STATicket" extra back. A null or empty ticket returns
        // RESULT_CANCELED with no data.
        if (!TextUtils.isEmpty(authority)) {
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
        logger.exit("onCEMStaTicket");
    }

    private void onSecureHubAuth(Intent intent) {
        logger.enter("onSecureHubAuth");
        replyMessenger = (Messenger) citrix.android.content.Intent.getParcelableExtra(intent, "MVPNMessenger");
        SecureHubMamClient.launchActivity(this, intent);
        logger.exit("onSecureHubAuth");
    }

    /**
     * Packs the outcome into one pooled Message: what holds requestCode, arg1 holds resultCode,
     * and data holds the result intent's extras when an intent exists. For example,
     * RESULT_CANCELED (0) gives arg1 = 0 and obj = MamSdkException, while RESULT_OK (-1) leaves
     * obj null. The activity finishes whether or not the send succeeds.
     */
    public void handleResult(int requestCode, int resultCode, Intent intent) {
        logger.enter("handleResult", resultCode);
        Message msg = Message.obtain();
        msg.what = requestCode;
        msg.arg1 = resultCode;
        if (intent != null) {
            msg.setData(citrix.android.content.Intent.getExtras(intent));
        }

        // Any code other than RESULT_OK counts as failure, including custom result codes, so the
        // receiver can tell failure just by checking whether obj is set.
        if (resultCode != RESULT_OK){
            msg.obj = new MamSdkException("Failed auth attempt");
        }

        try {
            logger.debug1("Sending response message, reqCode=" + requestCode + ", resultCode=" + resultCode);
            replyMessenger.send(msg);
        } catch (RemoteException e) {
            logger.error("Unable to send message back to handler " + e.getMessage());
        }

        finish();
        logger.exit("handleResult");
    }

    @Override
    protected void ctx_onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.enter("onActivityResult", requestCode, resultCode);
        // Only SecureHubBridge.REQUEST_AUTH results are relayed; other request codes are logged,
        // no reply is sent, and the activity is not finished.
        if (requestCode == SecureHubBridge.REQUEST_AUTH) {
            handleResult(requestCode, resultCode, data);
        } else {
            logger.error("Unknown requestCode = " + requestCode);
        }
        logger.exit("onActivityResult");
    }

    @Override
    protected void ctx_onCreate(Bundle savedInstanceState) {
        super.ctx_onCreate(savedInstanceState);
        // The first launch and later redeliveries (below) take the same path, so each new intent
        // replaces replyMessenger. A recreated instance only restores the messenger, because the
        // flow it started is still running.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else if (getIntent() != null) {
            replyMessenger = (Messenger) citrix.android.content.Intent.getParcelableExtra(getIntent(), "MVPNMessenger");
            // The Auth SDK flow replies through the earlier instance, which it holds.
            if ("com.pelvaro.sdk.intent.actionAuthSdkAuth".equals(citrix.android.content.Intent.getAction(getIntent()))) {
                finish();
            }
        }
    }

    @Override
    protected void ctx_onNewIntent(Intent intent) {
        super.ctx_onNewIntent(intent);
        // Uses the same dispatch as a first launch, so an intent redelivered to the running
        // instance starts its flow again and overwrites replyMessenger.
        handleIntent(intent);
    }
}

/*
 * Runs on the main looper and turns each message into exactly one callback call. A non-OK arg1
 * leads to onFailure, and otherwise onSuccess receives whatever the data Bundle carries.
 */
package com.pelvaro.sdk.appcore.securehub;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.apputils.model.Policies;

/**
 * Receives the result of the enrolment agent's sign-in screen (from MamClientAuthActivity:
 * arg1 the result code, data the agent's answer) and hands it to the callback.
 */
public class AuthResultHandler extends Handler {

    private final MamSdkCallback callback;

    public AuthResultHandler(MamSdkCallback callback) {
        // Bound to the main looper, so the callback runs on the main thread whichever thread sends
        // the message.
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        MamSdkResults results = new MamSdkResults();
        if (msg.arg1 != Activity.RESULT_OK) {
            // A MamSdkException in obj is passed on unchanged. Anything else, null included, is
            // replaced by a generic exception.
            results.mamSdkException = msg.obj instanceof MamSdkException ? (MamSdkException) msg.obj
                    : new MamSdkException("Failed auth attempt");
            callback.onFailure(results);
            return;
        }
        // peekData returns null when no data was set. In that case onSuccess still runs, with
        // policies, staTicket and aaacCookie left unset.
        Bundle data = msg.peekData();
        if (data != null) {
            if (data.getString("Policies") != null) {
                results.policies = new Policies();
                results.policies.parse(data.getString("Policies"));
            }
            results.staTicket = data.getString("staTicket");
            results.aaacCookie = data.getString("aaacCookie");
        }
        callback.onSuccess(results);
    }
}

/*
 * Holds a message and up to two buttons, and on show builds a dialog that back or an outside touch
 * cannot cancel, so only a button or dismiss closes it; dismiss closes the dialog last shown.
 */
package com.pelvaro.mdx.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A policy message with one or two buttons (a button id of 0 means none), shown by the host.
 */
public class AlertDialogPrompt {

    private final Context context;
    private final CharSequence message;
    private final int positiveId;
    private final DialogInterface.OnClickListener positiveListener;
    private final int negativeId;
    private final DialogInterface.OnClickListener negativeListener;
    /**
     * Null until show runs, so dismiss before show does nothing.
     */
    private AlertDialog dialog;

    public AlertDialogPrompt(Context context, String message, int positiveId, DialogInterface.OnClickListener positiveListener,
                             int negativeId, DialogInterface.OnClickListener negativeListener) {
        this.context = context;
        this.message = message;
        this.positiveId = positiveId;
        this.positiveListener = positiveListener;
        this.negativeId = negativeId;
        this.negativeListener = negativeListener;
    }

    public AlertDialogPrompt(Context context, int messageId, int positiveId, DialogInterface.OnClickListener positiveListener,
                             int negativeId, DialogInterface.OnClickListener negativeListener) {
        // The message text is resolved here, once, so getMessage gives the same text the dialog
        // shows.
        this(context, context.getString(messageId), positiveId, positiveListener, negativeId, negativeListener);
    }

    public CharSequence getMessage() {
        return message;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message).setCancelable(false);
        // A zero id leaves that button out, so a prompt with both ids 0 has no button and stays up
        // until dismiss is called.
        if (positiveId != 0) {
            builder.setPositiveButton(positiveId, positiveListener);
        }
        if (negativeId != 0) {
            builder.setNegativeButton(negativeId, negativeListener);
        }
        dialog = builder.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

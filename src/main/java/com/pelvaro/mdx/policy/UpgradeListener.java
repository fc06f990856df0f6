/*
 * On the dialog's button, opens this package's store page with a market: view intent in a new
 * task, then finishes the host whether or not a store app handled it.
 */
package com.pelvaro.mdx.policy;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Update now: opens the app's store page, then ends the host.
 */
class UpgradeListener implements DialogInterface.OnClickListener {

    final PolicyHandler handler;
    final PolicyHost host;

    UpgradeListener(PolicyHandler handler, PolicyHost host) {
        this.handler = handler;
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + host.getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app handles market: links, startActivity throws. That is only logged, so the
        // host still ends.
        try {
            host.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("MDX-PolicyManager", "No store to update from", e);
        }
        host.finish();
    }
}

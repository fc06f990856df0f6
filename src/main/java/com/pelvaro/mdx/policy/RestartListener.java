package com.pelvaro.mdx.policy;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * OK after a feature change that needs a restart: ends the host and starts the app again.
 */
class RestartListener implements DialogInterface.OnClickListener {

    final PolicyHandler handler;
    final PolicyHost host;

    RestartListener(PolicyHandler handler, PolicyHost host) {
        this.handler = handler;
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent launch = host.getContext().getPackageManager().getLaunchIntentForPackage(host.getContext().getPackageName());
        host.finish();
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            host.getContext().startActivity(launch);
        }
    }
}

package com.pelvaro.mdx.policy;

import android.content.DialogInterface;

/**
 * Quit after a policy change the app cannot follow: ends the host.
 */
class UnsupportedChangeListener implements DialogInterface.OnClickListener {

    final PolicyHandler handler;
    final PolicyHost host;

    UnsupportedChangeListener(PolicyHandler handler, PolicyHost host) {
        this.handler = handler;
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        host.finish();
    }
}

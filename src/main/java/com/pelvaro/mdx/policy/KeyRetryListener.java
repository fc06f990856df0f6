package com.pelvaro.mdx.policy;

import android.content.DialogInterface;

import com.pelvaro.mdx.managers.ErrorManager;
import com.pelvaro.mdx.plugins.Encryption;

/**
 * After a failure to get the encryption keys: clears the error and checks again.
 */
class KeyRetryListener implements DialogInterface.OnClickListener {

    final PolicyHandler handler;
    final PolicyHost host;

    KeyRetryListener(PolicyHandler handler, PolicyHost host) {
        this.handler = handler;
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ErrorManager.clearError(Encryption.ERROR_CODE_FAILED_TO_GET_ENCRYPTION_KEYS);
        handler.checkEdpCompliance(host.getContext());
    }
}

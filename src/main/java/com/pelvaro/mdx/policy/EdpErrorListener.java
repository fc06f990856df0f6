package com.pelvaro.mdx.policy;

import android.content.DialogInterface;

import com.pelvaro.mdx.managers.ErrorManager;
import com.pelvaro.mdx.plugins.Encryption;

/**
 * Quit on a data-protection compliance error: clears it and ends the screen it was shown on.
 */
class EdpErrorListener implements DialogInterface.OnClickListener {

    final PolicyHandler handler;

    EdpErrorListener(PolicyHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ErrorManager.clearError(Encryption.ERROR_CODE_EDP_ERROR);
        PolicyHost host = ErrorManager.getHost();
        if (host != null) {
            host.finish();
        }
    }
}

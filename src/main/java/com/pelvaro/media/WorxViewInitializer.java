package com.pelvaro.media;

import android.content.Context;

import com.pelvaro.media.server.WorxView;

/**
 * Starts the media layer for the host app.
 */
public final class WorxViewInitializer {
    private WorxViewInitializer() {
    }

    public static void initialize(Context context, WorxView.WorxViewCallback callback) {
        WorxView.getInstance(context).setCallback(callback);
    }
}

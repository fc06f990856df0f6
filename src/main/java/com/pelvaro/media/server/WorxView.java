package com.pelvaro.media.server;

import android.app.Activity;
import android.content.Context;

/**
 * The media layer's link to its host app: the host's random bytes and file provider (given at
 * start through WorxViewInitializer), and the host's handler for opening an attachment in
 * another app, when the host has one.
 */
public final class WorxView {

    public interface WorxViewCallback {
        byte[] getRandomBytes();

        String getFileProviderAuthority();
    }

    public interface AttachmentOptionsCallback {
        void openFileElseWhere(Activity activity, long attachmentId, String title, String uri, String contentType);
    }

    private static WorxView sInstance;
    private WorxViewCallback mCallback;
    private AttachmentOptionsCallback mAttachmentOptionsCallback;

    private WorxView() {
    }

    public static synchronized WorxView getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WorxView();
        }
        return sInstance;
    }

    public void setCallback(WorxViewCallback callback) {
        mCallback = callback;
    }

    public WorxViewCallback getCallback() {
        return mCallback;
    }

    public void setAttachmentOptionsCallback(AttachmentOptionsCallback callback) {
        mAttachmentOptionsCallback = callback;
    }

    public AttachmentOptionsCallback getAttachmentOptionsCallback() {
        return mAttachmentOptionsCallback;
    }
}

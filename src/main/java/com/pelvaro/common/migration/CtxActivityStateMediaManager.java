package com.pelvaro.common.migration;

/**
 * Counts the media screens (file preview, "open with") that are started, so the browser's own
 * count of started screens can tell when the whole app goes to the background.
 */
public final class CtxActivityStateMediaManager {
    private static final CtxActivityStateMediaManager sInstance = new CtxActivityStateMediaManager();
    private int mCounter;

    private CtxActivityStateMediaManager() {
    }

    public static CtxActivityStateMediaManager getInstance() {
        return sInstance;
    }

    public synchronized int getCounter() {
        return mCounter;
    }

    public synchronized void increment() {
        mCounter++;
    }

    public synchronized void decrement() {
        if (mCounter > 0) {
            mCounter--;
        }
    }
}

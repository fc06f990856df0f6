package com.pelvaro.mvpn.connection;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread pool of the local proxy: its accept loop and one task per client connection.
 */
public final class ExecutorHolder {

    private static ExecutorService executor;

    private ExecutorHolder() {
    }

    /** Creates the pool unless a live one exists (a shut-down pool is replaced). */
    public static synchronized void init() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
    }

    public static synchronized ExecutorService getExecutor() {
        init();
        return executor;
    }
}

/*
 * Keeps the error codes in force, each held once, and hands a copy of all of them to the host on
 * each report; clearing a code does not tell the host.
 */
package com.pelvaro.mdx.managers;

import com.pelvaro.MAM.Android.ManagedApp.ManagedAppController;

import java.util.ArrayList;
import java.util.List;

/**
 * The policy errors in force. A reported error is offered to the screen in front (the
 * registered ManagedAppController), whose policy handlers show it.
 */
public class ErrorManager {

    private static final List<Integer> errors = new ArrayList<Integer>();
    private static ManagedAppController host;

    public static synchronized void setHost(ManagedAppController controller) {
        host = controller;
    }

    public static synchronized ManagedAppController getHost() {
        return host;
    }

    public static void reportError(int code) {
        ManagedAppController current;
        List<Integer> codes;
        // The copy and the host are taken under the lock and handleErrors runs outside it, so the
        // host's work does not block other threads calling in.
        synchronized (ErrorManager.class) {
            if (!errors.contains(code)) {
                errors.add(code);
            }
            current = host;
            codes = new ArrayList<Integer>(errors);
        }
        if (current != null) {
            current.handleErrors(codes);
        }
    }

    public static synchronized void clearError(int code) {
        // Integer.valueOf makes this remove the code itself, not the element at that index.
        errors.remove(Integer.valueOf(code));
    }

    public static synchronized List<Integer> getErrors() {
        return new ArrayList<Integer>(errors);
    }
}

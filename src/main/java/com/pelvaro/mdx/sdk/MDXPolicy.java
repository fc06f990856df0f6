package com.pelvaro.mdx.sdk;

import android.content.Context;

import com.pelvaro.mdx.managers.PolicyManager;

/**
 * Read access to the managed app's policies (see PolicyManager for where they come from). A
 * policy that is not set reads as null, false or 0.
 */
public class MDXPolicy {

    public MDXPolicy(Context context) {
        PolicyManager.initialize(context);
    }

    public String getString(String name) {
        return PolicyManager.getPolicyValue(name);
    }

    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(getString(name));
    }

    public int getInt(String name) {
        String value = getString(name);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

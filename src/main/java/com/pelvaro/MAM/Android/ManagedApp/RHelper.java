package com.pelvaro.MAM.Android.ManagedApp;

import com.pelvaro.MAM.RHelperHelper;

import java.lang.reflect.Method;

/**
 * Resource ids of the managed-app layer by name: the getter of that name in RHelperHelper.
 */
public class RHelper {

    /** The id, or 0 when RHelperHelper has no getter of that name. */
    public static int get_resource(String name) {
        try {
            Method getter = RHelperHelper.class.getMethod(name);
            return (Integer) getter.invoke(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }
}

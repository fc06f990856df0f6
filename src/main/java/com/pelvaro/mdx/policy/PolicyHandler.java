package com.pelvaro.mdx.policy;

import android.content.Context;

import com.pelvaro.MAM.Android.ManagedApp.RHelper;

import java.util.List;

/**
 * Turns the error codes reported for one policy group into a PolicyError, and shows it. The
 * group's errors are the constants of its error enum (each a PolicyError.Code).
 */
public class PolicyHandler {

    public enum PolicyGroup {
        DeviceAppStatePolicies,
        EncryptionPolicies,
        SessionPolicies
    }

    protected final PolicyGroup group;
    private final Class<? extends Enum<?>> errorClass;

    public PolicyHandler(PolicyGroup group, Class<? extends Enum<?>> errorClass) {
        this.group = group;
        this.errorClass = errorClass;
    }

    /** The first of the codes that belongs to this group, as an error; null when none does. */
    public PolicyError translateError(Context context, List<Integer> errorCodes) {
        for (Integer code : errorCodes) {
            Enum<?> error = toError(code);
            if (error != null) {
                String message = context.getString(RHelper.get_resource(((PolicyError.Code) error).getMessageName()));
                return new PolicyError(group, message, error, null);
            }
        }
        return null;
    }

    public void handleError(PolicyHost host, PolicyError error) {
        error.handle(host);
    }

    /** Checks the group's compliance and reports what fails; nothing to check by default. */
    public void checkEdpCompliance(Context context) {
    }

    /** The group's error with that code, or null. */
    public Enum<?> toError(int code) {
        for (Enum<?> error : errorClass.getEnumConstants()) {
            if (((PolicyError.Code) error).getCode() == code) {
                return error;
            }
        }
        return null;
    }
}

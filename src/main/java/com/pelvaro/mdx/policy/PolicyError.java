package com.pelvaro.mdx.policy;

import android.content.DialogInterface;

import com.pelvaro.MAM.Android.ManagedApp.RHelper;
import com.pelvaro.mdx.managers.AlertDialogPrompt;

/**
 * An error of a policy group, as the host shows it: its code and enum value (status), the
 * message, and optional details.
 */
public class PolicyError {

    /** What an error enum of a policy group carries: its code and the name of its message. */
    public interface Code {
        int getCode();

        String getMessageName();
    }

    public static class Status {
        public final int code;
        public final Enum<?> error;

        Status(int code, Enum<?> error) {
            this.code = code;
            this.error = error;
        }
    }

    public final PolicyHandler.PolicyGroup source;
    public final Status status;
    private final String message;
    private final String details;

    public PolicyError(PolicyHandler.PolicyGroup source, String message, Enum<?> error, String details) {
        this.source = source;
        this.message = message;
        this.status = new Status(error instanceof Code ? ((Code) error).getCode() : -1, error);
        this.details = details;
    }

    /** An error outside the policy groups (e.g. a code no handler knows). */
    public PolicyError(String message, int code) {
        this.source = null;
        this.message = message;
        this.status = new Status(code, null);
        this.details = null;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public int getErrorCode() {
        return status.code;
    }

    /** The plain handling: the message, and Quit, which ends the host. */
    public void handle(final PolicyHost host) {
        host.show(new AlertDialogPrompt(host.getContext(), message, RHelper.get_resource("CITRIX_MAM_AlertButtonQUIT"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        host.finish();
                    }
                }, 0, null));
    }
}

package com.pelvaro.mdx.plugins;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.pelvaro.mdx.managers.ErrorManager;
import com.pelvaro.mdx.managers.PolicyManager;
import com.pelvaro.mdx.policy.PolicyError;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.appcore.securehub.SecureHubBridge;

/**
 * Management of the app by the enrolment agent: its state, the device and app state errors, and
 * the session check.
 */
public class Management {

    public static final int ERROR_CODE_DEVICE_CHECK = 400;

    public enum ManagementState { Unmanaged, Managed }

    public enum DASError implements PolicyError.Code {
        DeviceCheck(ERROR_CODE_DEVICE_CHECK, "CITRIX_MAM_CHECKING_DEVICE_AND_APP_STATE"),
        DeviceLocked(401, "CITRIX_MAM_GlobalLockAlertMsg"),
        DeviceWiped(402, "CITRIX_MAM_DeviceDataHasBeenWipedAlertMsg"),
        AppDisabled(403, "CITRIX_MAM_APP_DISABLED"),
        AppNotSubscribed(404, "CITRIX_MAM_AppEntitlementRemovedAlertMsg"),
        AppInvalid(405, "CITRIX_MAM_INVALID_APP"),
        AppSvcsDisabled(406, "CITRIX_MAM_APP_SVCS_DISABLED"),
        NotReadyDirectBoot(407, "CITRIX_MAM_ProviderNotReadyAlertMsg"),
        DeviceCheckFailed(408, "CITRIX_MAM_DeviceCheckFailedMsg");

        private final int code;
        private final String messageName;

        DASError(int code, String messageName) {
            this.code = code;
            this.messageName = messageName;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getMessageName() {
            return messageName;
        }
    }

    public enum SessionError implements PolicyError.Code {
        OnlineSessionRequired(600, "CITRIX_MAM_LogonRequiredAlertMsg"),
        LogonFailed(601, "CITRIX_MAM_LogonFailedAlertMsg");

        private final int code;
        private final String messageName;

        SessionError(int code, String messageName) {
            this.code = code;
            this.messageName = messageName;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getMessageName() {
            return messageName;
        }
    }

    /** Message.what a check task sends to the host's handler; arg1 is the error code, 0 for none. */
    public static final int MSG_CHECK_DONE = 0x4d44;

    private static final Management plugin = new Management();

    public static Management getPlugin() {
        return plugin;
    }

    public static ManagementState getManagementState() {
        return MdxWorx.isManaged() ? ManagementState.Managed : ManagementState.Unmanaged;
    }

    /** Policy IsSharedDevice: the device is shared by several users. */
    public static boolean getIsSharedDevice() {
        return Boolean.parseBoolean(PolicyManager.getPolicyValue("IsSharedDevice"));
    }

    /** Policy UpgradeAvailableTime: when an upgrade of the app became available (ms), 0 for none. */
    public static long getUpgradeAvailableTime() {
        String value = PolicyManager.getPolicyValue("UpgradeAvailableTime");
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Asks the enrolment agent whether the user's session is active; LogonFailed if not. */
    public AsyncTask<Void, Void, Integer> getSessionCheckAsyncTask(final Context context, final Handler handler) {
        return new CheckTask(handler, SessionError.class) {
            @Override
            protected Integer doInBackground(Void... voids) {
                // the app-info call also tells the bridge the context hasActiveSession asks with
                SecureHubBridge.getAppInfo(context, false, context.getPackageName());
                return SecureHubBridge.hasActiveSession() ? 0 : SessionError.LogonFailed.getCode();
            }
        };
    }

    /**
     * A check of one error group: its result (an error code, 0 for none) replaces the group's
     * errors in force, and goes to the host's handler.
     */
    abstract static class CheckTask extends AsyncTask<Void, Void, Integer> {
        private final Handler handler;
        private final Class<? extends Enum<?>> group;

        CheckTask(Handler handler, Class<? extends Enum<?>> group) {
            this.handler = handler;
            this.group = group;
        }

        @Override
        protected void onPostExecute(Integer code) {
            for (Enum<?> error : group.getEnumConstants()) {
                ErrorManager.clearError(((PolicyError.Code) error).getCode());
            }
            handler.obtainMessage(MSG_CHECK_DONE, code, 0).sendToTarget();
        }
    }
}

package com.pelvaro.mdx.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelvaro.MAM.Android.ManagedApp.ManagedAppController;
import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.managers.ErrorManager;
import com.pelvaro.mdx.plugins.Management;
import com.pelvaro.stubs.agent.MamAgentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PolicyHandlersTest {
    private Activity activity;
    private ManagedAppController controller;
    private MamAgentProvider agent;

    @Before
    public void setUp() {
        // the errors in force that an earlier test's screen left (its device check) are not this test's
        for (Integer code : ErrorManager.getErrors()) {
            ErrorManager.clearError(code);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        agent = Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = new ManagedAppController(activity);
    }

    @After
    public void tearDown() {
        for (Integer code : ErrorManager.getErrors()) {
            ErrorManager.clearError(code);
        }
        ErrorManager.setHost(null);
    }

    private void putAppInfo(String policies, String appState) {
        Bundle info = new Bundle();
        info.putString("Policies", policies);
        info.putSerializable("AppState", MAMAppInfo.AppState.valueOf(appState));
        agent.call("putAppInfo", activity.getPackageName(), info);
    }

    private String latestDialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void disabledAppFoundByTheDeviceCheckShowsCheckOrQuit() {
        putAppInfo("<policies/>", "Disabled");
        ErrorManager.reportError(Management.ERROR_CODE_DEVICE_CHECK);
        assertEquals("This app is disabled.", latestDialogMessage());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Check", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appMissingAtTheAgentWhileLockedIsProviderNotReady() {
        // no record at the agent: the check finds the app invalid (405), which Direct Boot turns
        // into "not ready" while the user is still locked
        Context context = activity;
        shadowOf((android.os.UserManager) context.getSystemService(Context.USER_SERVICE)).setUserUnlocked(false);
        ErrorManager.reportError(Management.ERROR_CODE_DEVICE_CHECK);
        assertTrue(latestDialogMessage().contains("cannot start until"));
    }

    @Test
    public void edpComplianceWarnsByToastOrBlocksByDialog() {
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(false);
        String policies = "<policies><EDPEncryptionRespEnum>Platform</EDPEncryptionRespEnum>"
                + "<EDPPasscodeMode>1</EDPPasscodeMode><EDPAppComplianceEnum>%s</EDPAppComplianceEnum></policies>";

        putAppInfo(String.format(policies, "Warn"), "Enable");
        controller.checkEdpCompliance();
        assertEquals("This device does not meet the data protection requirements.", ShadowToast.getTextOfLatestToast());

        putAppInfo(String.format(policies, "Block"), "Enable");
        controller.checkEdpCompliance();
        String message = latestDialogMessage();
        assertTrue(message.startsWith("This app cannot run"));
        assertTrue(message.contains("No PIN or password is set"));
    }

    @Test
    public void onlineSessionRequiredRunsTheSessionCheck() {
        // the agent has no active session: the check ends in "logon failed"
        putAppInfo("<policies/>", "Enable");
        ErrorManager.reportError(Management.SessionError.OnlineSessionRequired.getCode());
        assertEquals("Sign-on failed. Sign on again to use this app.", latestDialogMessage());
    }

    @Test
    public void deniedAdalPermissionIsReportedAsAnError() {
        controller.getAdalPermissionCallback().onRequestPermissionsResult(activity, 1234,
                new String[] {"android.permission.GET_ACCOUNTS"}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Unhandled error code 700.", latestDialogMessage());
    }
}

/*
 * Checks, through Robolectric's DevicePolicyManager shadow, that isWorkspaceWorkProfileMode
 * becomes true only once a component of PACKAGE_WORK_PROFILE_GOOGLE is both an active admin and
 * the profile owner.
 */
package com.pelvaro.mweutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkProfileUtilsTest {

    @Test
    public void workspaceWorkProfileMode_needsTheCloudDpcAsActiveAdminAndProfileOwner() {
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName cloudDpc = new ComponentName(WorkProfileUtilsKt.PACKAGE_WORK_PROFILE_GOOGLE, "Admin");

        // With no admin registered, the mode is off.
        assertFalse(WorkProfileUtilsKt.isWorkspaceWorkProfileMode(context));
        shadowOf(dpm).setActiveAdmin(cloudDpc);
        // Being an active admin alone is not enough.
        assertFalse(WorkProfileUtilsKt.isWorkspaceWorkProfileMode(context));
        shadowOf(dpm).setProfileOwner(cloudDpc);
        // Once the same component is also profile owner, the mode turns on.
        assertTrue(WorkProfileUtilsKt.isWorkspaceWorkProfileMode(context));
    }
}

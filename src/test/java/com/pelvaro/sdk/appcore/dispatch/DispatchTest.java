/*
 * Checks that DeviceIdentifier's identity bundle carries the hashed ANDROID_ID and a default
 * customer, and that EnterpriseProfileResolver reports PERSONAL until an admin is both active and
 * profile owner.
 */
package com.pelvaro.sdk.appcore.dispatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.pelvaro.sdk.crypto.api.CryptoAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void identityBundleCarriesTheHashedAndroidId() throws Exception {
        // The expected id comes from the same CryptoAPI hash, so the test compares the two results
        // without fixing the hash value itself.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        String expected = CryptoAPI.getInstance(context, CryptoAPI.CryptoType.CITRIX_CRYPTO).getHashValue("a1b2c3d4");
        assertEquals(expected, DeviceIdentifier.createIdentityBundle(context).getString("deviceId"));
        // Nothing sets up a customer here, so the bundle carries "Unmanaged-customer".
        assertEquals("Unmanaged-customer", DeviceIdentifier.createIdentityBundle(context).getString("customerId"));
    }

    @Test
    public void adminProfileFollowsTheActiveAdmin() {
        // With no device admin, the profile is PERSONAL.
        assertEquals(ProfileType.PERSONAL, EnterpriseProfileResolver.resolveProfile(context).getProfileType());

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, "com.pelvaro.Admin");
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setProfileOwner(admin);
        // The same component as active admin and profile owner yields WORK; an active admin alone
        // is not tested.
        assertEquals(ProfileType.WORK, EnterpriseProfileResolver.resolveProfile(context).getProfileType());
    }
}

/*
 * Saves an LDFeatures entry through secure storage and loads it back, while a Messenger registered
 * on the key LDFeatures counts the change messages. The registration must precede the save, and
 * the main looper must be idled before the count is checked.
 */
package com.pelvaro.sdk.featureflag.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LDFeaturesTest {

    /** Saved flags come back from secure storage, and a messenger registered on the key hears of each save. */
    @Test
    public void savedFlagsLoadBackAndListenersAreTold() {
        Context context = RuntimeEnvironment.getApplication();
        // No entry has been saved in this run, so load gives null.
        assertNull(LDFeatures.load(context));

        List<String> changed = new ArrayList<>();
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                changed.add(msg.getData().getString(SecureStorageAPI.EXTRA_KEY));
            }
        });
        // Registers on the same key that LDFeatures uses when saving, with storage mode 0.
        SecureStorageAPI.getInstance().registerSecureStorageMessenger(context, "LDFeatures", messenger, 0);

        Map<String, Boolean> flags = new HashMap<>();
        flags.put(FeatureFlagConstants.ENABLE_CERTIFICATE_REVOKE, true);
        // The entry holds an expiry time of 1234 ms and a single enabled flag.
        new LDFeatures(1234L, flags).save(context);
        shadowOf(Looper.getMainLooper()).idle();

        LDFeatures loaded = LDFeatures.load(context);
        assertEquals(1234L, loaded.getExpiryTime());
        assertEquals(FeatureFlagStatus.ENABLED, loaded.getFeatureFlag(FeatureFlagConstants.ENABLE_CERTIFICATE_REVOKE));
        // A name absent from the saved map reads as UNDEFINED, not DISABLED.
        assertEquals(FeatureFlagStatus.UNDEFINED, loaded.getFeatureFlag("unknown.flag"));
        // Exactly one message for the one save.
        assertEquals(1, changed.size());
        assertEquals("LDFeatures", changed.get(0));
        // a different storage mode is a different entry
        assertNull(SecureStorageAPI.getInstance().getJsonObject(context, LDFeatures.CREATOR, "LDFeatures", 2));
    }
}

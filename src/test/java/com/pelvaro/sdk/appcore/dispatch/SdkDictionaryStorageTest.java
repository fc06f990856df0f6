/*
 * Exercises SdkDictionary against secure storage under Robolectric. One test saves, reads and
 * deletes a named dictionary; the other registers a Messenger for a dictionary name and counts the
 * change messages its saves produce. Change messages reach the Messenger's main-looper Handler
 * only after the looper is idled, so each save is followed by an idle before the list is checked.
 */
package com.pelvaro.sdk.appcore.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.pelvaro.mdx.common.MDXDictionary;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkDictionaryStorageTest {

    /** A dictionary saved through secure storage reads back as an MDXDictionary, and is gone once deleted. */
    @Test
    public void dictionaryRoundTripsThroughSecureStorage() {
        Context context = RuntimeEnvironment.getApplication();
        SdkDictionary store = new SdkDictionary();
        Bundle values = new Bundle();
        values.putString("userId", "u-1");

        // An MDXDictionary carries a name, a Bundle and a timestamp. saveDictionary returns true
        // on success, and the read below must give back both the bundle value and the timestamp
        // 42.
        assertTrue(store.saveDictionary(context, new MDXDictionary("MDXUserDictionary", values, 42L)));
        // readDictionary is keyed by the dictionary name alone, and its result is cast to
        // MDXDictionary to reach the bundle and timestamp fields.
        MDXDictionary read = (MDXDictionary) store.readDictionary(context, "MDXUserDictionary");

        assertEquals("u-1", read.bundle.getString("userId"));
        assertEquals(42L, read.timestamp);
        assertTrue(store.deleteDictionary(context, "MDXUserDictionary"));
        // Once the dictionary is deleted, a read answers null rather than an empty dictionary.
        assertNull(store.readDictionary(context, "MDXUserDictionary"));
    }

    /** A listener started on a dictionary hears of its save, and nothing after it is stopped. */
    @Test
    public void notifyDictionary_listenerHearsOfTheSaveUntilStopped() {
        Context context = RuntimeEnvironment.getApplication();
        SdkDictionary store = new SdkDictionary();
        List<String> changed = new ArrayList<>();
        // The Handler records the key carried under SecureStorageAPI.EXTRA_KEY in each message, so
        // the list shows which dictionary names changed and how often.
        Messenger listener = new Messenger(new Handler(Looper.getMainLooper(),
                message -> changed.add(message.getData().getString(SecureStorageAPI.EXTRA_KEY))));

        assertTrue(store.startNotifyDictionary(context, "MDXUserDictionary", listener));
        store.saveDictionary(context, new MDXDictionary("MDXUserDictionary", new Bundle(), 1L));
        // Without this idle the posted message would still be queued and the list would be empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("MDXUserDictionary"), changed);

        store.stopNotifyDictionary(context, "MDXUserDictionary");
        // A save after stopNotifyDictionary must produce no message, so after idling the count
        // stays at the one message from the first save.
        store.saveDictionary(context, new MDXDictionary("MDXUserDictionary", new Bundle(), 2L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changed.size());
    }
}

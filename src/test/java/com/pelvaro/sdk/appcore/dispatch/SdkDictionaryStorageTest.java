package com.pelvaro.sdk.appcore.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.mdx.common.MDXDictionary;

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

        assertTrue(store.saveDictionary(context, new MDXDictionary("MDXUserDictionary", values, 42L)));
        MDXDictionary read = (MDXDictionary) store.readDictionary(context, "MDXUserDictionary");

        assertEquals("u-1", read.bundle.getString("userId"));
        assertEquals(42L, read.timestamp);
        assertTrue(store.deleteDictionary(context, "MDXUserDictionary"));
        assertNull(store.readDictionary(context, "MDXUserDictionary"));
    }
}

/*
 * Robolectric tests of MDXDictionary change notifications through the MAM agent content provider.
 * With no agent registered, startNotification fails and find returns null. With the test provider
 * set up under its authority, saving the user dictionary there sends one message to the registered
 * Messenger, and find then returns the saved bundle.
 */
package com.pelvaro.mdx.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.stubs.agent.MamAgentProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MDXDictionaryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void noAgentNoNotification() {
        // No provider is set up in this test, so nothing answers at the agent's authority.
        assertFalse(MDXDictionary.startNotification(context, "MDXUserDictionary", new Messenger(new Handler(Looper.getMainLooper()))));
        assertNull(MDXDictionary.find(context, "MDXUserDictionary"));
    }

    @Test
    public void userDictionaryChangeIsNotified() {
        MamAgentProvider agent = Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY);
        final List<Integer> received = new ArrayList<>();
        assertTrue(MDXDictionary.startNotification(context, "MDXUserDictionary", new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.what);
            }
        })));

        Bundle user = new Bundle();
        user.putString("userId", "alice");
        Bundle extras = new Bundle();
        extras.putBundle("bundle", user);
        // The call stores the user bundle for the named dictionary under the extras key "bundle".
        agent.call("saveDictionary", "MDXUserDictionary", extras);
        // The Messenger's handler runs on the main looper, so the message is delivered only when
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(65537, (int) received.get(0));
        assertEquals("alice", MDXDictionary.find(context, "MDXUserDictionary").bundle.getString("userId"));
    }
}

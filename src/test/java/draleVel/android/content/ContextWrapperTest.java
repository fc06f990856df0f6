/*
 * Checks that this package's ContextWrapper routes startActivity through the dispatcher set on
 * IntentAspect, and openOrCreateDatabase through the plugin handler registered under PLUGIN on
 * PluginAspect. Both registrations are static and shared by all tests, so each test sets its own
 * and @After clears them. Started activities are read from Robolectric's shadow application, which
 * records the intents it was asked to start.
 */
package draleVel.android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.APIContainment.aspects.IntentAspect;
import com.pelvaro.APIContainment.aspects.PluginAspect;
import com.pelvaro.mdx.hooks.PluginHandler;
import com.pelvaro.mdx.hooks.PluginInvocationHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextWrapperTest {
    /**
     * The name the test registers its handler under; the openOrCreateDatabase test sees calls only
     * if the wrapper asks for the handler under this name.
     */
    private static final String PLUGIN = "com.pelvaro.MAM.Android.ManagedApp.CtxContext";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void unregister() {
        // Clears both static registrations so that a later test, such as the plain startActivity
        // one, does not run through an earlier test's dispatcher; JUnit fixes no order for the
        // tests.
        IntentAspect.setDispatcher(null);
        PluginAspect.registerHandler(PLUGIN, null);
    }

    /**
     * The intents are started from the Application rather than an Activity, and the framework
     * needs NEW_TASK for that.
     */
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void startActivityGoesToTheRegisteredDispatcher() {
        ContextWrapper wrapper = new ContextWrapper(app);
        Intent original = view("https://a.example/");
        Intent replacement = view("https://b.example/");
        List<Object> seen = new ArrayList<>();
        // The dispatcher receives the intent and the wrapper as target; proceed=false with
        // result=replacement is expected to make the wrapper start the replacement instead of the
        // original.
        IntentAspect.setDispatcher((intents, target) -> {
            seen.add(intents);
            seen.add(target);
            PluginHandler.InvocationResult result = new PluginHandler.InvocationResult();
            result.proceed = false;
            result.result = replacement;
            return result;
        });

        wrapper.startActivity(original, null);

        assertSame(original, seen.get(0));
        assertSame(wrapper, seen.get(1));
        // getNextStartedActivity returns the recorded intent, and assertSame proves that the
        // replacement object itself was started.
        assertSame(replacement, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startActivityWithoutDispatcherIsThePlainCall() {
        Intent original = view("https://a.example/");

        new ContextWrapper(app).startActivity(original, null);

        assertEquals(original.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void openOrCreateDatabaseAsksThePluginHandlerBeforeAndAfter() {
        List<PluginInvocationHandler.Phase> phases = new ArrayList<>();
        // The cast gives the lambda PluginInvocationHandler as its functional interface.
        PluginAspect.registerHandler(PLUGIN, (PluginInvocationHandler) (phase, target, method, args, prior) -> {
            phases.add(phase);
            assertEquals("openOrCreateDatabase", method.getName());
            assertEquals("hooked.db", args[0]);
            // BEFORE asks for the real call to go ahead (proceed) and for a second call afterwards
            // (callAfter); AFTER hands prior back unchanged, so the test gets the opened database.
            if (phase == PluginInvocationHandler.Phase.BEFORE) {
                PluginHandler.InvocationResult result = new PluginHandler.InvocationResult();
                result.proceed = true;
                result.callAfter = true;
                return result;
            }
            return prior;
        });

        SQLiteDatabase db = new ContextWrapper(app).openOrCreateDatabase("hooked.db", 0, null);

        assertTrue(db.isOpen());
        // Exactly two handler calls, BEFORE then AFTER, with no repeats.
        assertEquals(List.of(PluginInvocationHandler.Phase.BEFORE, PluginInvocationHandler.Phase.AFTER), phases);
        db.close();
    }
}

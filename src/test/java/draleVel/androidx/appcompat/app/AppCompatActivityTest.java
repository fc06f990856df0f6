/*
 * Checks that a subclass of this package's AppCompatActivity has its ctx_onCreate, ctx_onStart and
 * ctx_onResume hooks run, in lifecycle order, when Robolectric starts the activity. Each hook
 * calls super first and then records its name.
 */
package draleVel.androidx.appcompat.app;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppCompatActivityTest {
    public static class HookedActivity extends AppCompatActivity {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void ctx_onCreate(Bundle savedInstanceState) {
            super.ctx_onCreate(savedInstanceState);
            calls.add("create");
        }

        @Override
        protected void ctx_onStart() {
            super.ctx_onStart();
            calls.add("start");
        }

        @Override
        protected void ctx_onResume() {
            super.ctx_onResume();
            calls.add("resume");
        }
    }

    @Test
    public void frameworkCallbacksRunTheHooks() {
        // each hook calls super.ctx_X, which has to reach the framework's super.X, or Robolectric
        // fails the start with SuperNotCalledException
        HookedActivity activity = Robolectric.buildActivity(HookedActivity.class).setup().get();

        // The list must match in order, so a hook that runs twice or out of order fails the test.
        assertEquals(List.of("create", "start", "resume"), activity.calls);
    }
}

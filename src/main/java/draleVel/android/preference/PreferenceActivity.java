package draleVel.android.preference;

import android.os.Bundle;

/**
 * A PreferenceActivity carrying the wrapper's hooks.
 * Each framework callback below runs through its ctx_ hook, and the hook's own body is the
 * framework's callback, so a subclass that overrides ctx_X and calls super.ctx_X gets what super.X would do.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ctx_onCreate(savedInstanceState);
    }

    protected void ctx_onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        ctx_onStart();
    }

    protected void ctx_onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        ctx_onPause();
    }

    protected void ctx_onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        ctx_onStop();
    }

    protected void ctx_onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ctx_onDestroy();
    }

    protected void ctx_onDestroy() {
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        ctx_onBackPressed();
    }

    @SuppressWarnings("deprecation")
    public void ctx_onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onContentChanged() {
        ctx_onContentChanged();
    }

    public void ctx_onContentChanged() {
        super.onContentChanged();
    }
}

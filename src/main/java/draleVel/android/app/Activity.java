package draleVel.android.app;

import android.content.Intent;
import android.os.Bundle;

/**
 * An Activity carrying the wrapper's hooks.
 * Each framework callback below runs through its ctx_ hook, and the hook's own body is the
 * framework's callback, so a subclass that overrides ctx_X and calls super.ctx_X gets what super.X would do.
 */
public class Activity extends android.app.Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ctx_onCreate(savedInstanceState);
    }

    protected void ctx_onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        ctx_onNewIntent(intent);
    }

    protected void ctx_onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ctx_onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    protected void ctx_onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

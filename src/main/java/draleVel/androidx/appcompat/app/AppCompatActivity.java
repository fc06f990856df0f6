package draleVel.androidx.appcompat.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import com.pelvaro.MAM.Android.ManagedApp.ManagedAppController;
import com.pelvaro.mdx.managers.ErrorManager;
import com.pelvaro.mdx.plugins.Management;
import com.pelvaro.mdx.sdk.MDXProvider;

/**
 * An AppCompatActivity carrying the wrapper's hooks, the base of the app's screens.
 * Each framework callback below runs through its ctx_ hook, and the hook's own body is the
 * framework's callback, so a subclass that overrides ctx_X and calls super.ctx_X gets what super.X would do.
 * In a wrapped app each screen has its ManagedAppController, the MDX policy errors' host while the
 * screen is in front, which also gets the screen's permission results; the first screen of the
 * process to come up runs the device and app state check.
 */
public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    private static boolean deviceChecked;
    private ManagedAppController managedAppController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (MDXProvider.isThisAppWrapped(this)) {
            managedAppController = new ManagedAppController(this);
        }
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
    protected void onRestart() {
        ctx_onRestart();
    }

    protected void ctx_onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        if (managedAppController != null) {
            ErrorManager.setHost(managedAppController);
        }
        ctx_onResume();
        if (managedAppController != null && !deviceChecked) {
            deviceChecked = true;
            ErrorManager.reportError(Management.ERROR_CODE_DEVICE_CHECK);
        }
    }

    protected void ctx_onResume() {
        super.onResume();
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
    protected void onNewIntent(Intent intent) {
        ctx_onNewIntent(intent);
    }

    protected void ctx_onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (managedAppController != null) {
            managedAppController.getAdalPermissionCallback().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ctx_onSaveInstanceState(outState);
    }

    protected void ctx_onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        ctx_onRestoreInstanceState(savedInstanceState);
    }

    protected void ctx_onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return ctx_onCreateOptionsMenu(menu);
    }

    public boolean ctx_onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return ctx_onKeyDown(keyCode, event);
    }

    public boolean ctx_onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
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
    public void finish() {
        ctx_finish();
    }

    public void ctx_finish() {
        super.finish();
    }
}

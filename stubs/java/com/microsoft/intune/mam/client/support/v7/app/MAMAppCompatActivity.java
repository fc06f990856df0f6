// Stand-in for the Intune MAM SDK's MAMAppCompatActivity (not served): an AppCompat activity of the
// app's hook-bearing kind whose create, new-intent, options-menu, save-state and destroy callbacks
// run through the onMAM* hooks the app overrides.
package com.microsoft.intune.mam.client.support.v7.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

public class MAMAppCompatActivity extends draleVel.androidx.appcompat.app.AppCompatActivity {
    @Override
    protected void ctx_onCreate(Bundle savedInstanceState) {
        onMAMCreate(savedInstanceState);
    }

    public void onMAMCreate(Bundle savedInstanceState) {
        super.ctx_onCreate(savedInstanceState);
    }

    @Override
    protected void ctx_onNewIntent(Intent intent) {
        onMAMNewIntent(intent);
    }

    public void onMAMNewIntent(Intent intent) {
        super.ctx_onNewIntent(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return onMAMPrepareOptionsMenu(menu);
    }

    public boolean onMAMPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void ctx_onSaveInstanceState(Bundle outState) {
        onMAMSaveInstanceState(outState);
    }

    public void onMAMSaveInstanceState(Bundle outState) {
        super.ctx_onSaveInstanceState(outState);
    }

    @Override
    protected void ctx_onDestroy() {
        onMAMDestroy();
    }

    public void onMAMDestroy() {
        super.ctx_onDestroy();
    }
}

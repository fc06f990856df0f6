/*
 * Supplies app-specific values and lifecycle hooks to the shared migration guide activity. It
 * names the app and store package and launches the preference exporter for a result. It locks
 * phones to portrait and tracks visibility through the shared activity state counter. When
 * destroyed, it records the time the guide was last viewed.
 */
package com.pelvaro.browser;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import citrix.android.app.Activity;
import citrix.android.content.Intent;

import com.pelvaro.Log;
import com.pelvaro.common.migration.MigrationBaseActivity;
import com.pelvaro.util.Constants;
import com.pelvaro.util.Util;

public class MigrationBaseActivityImpl extends MigrationBaseActivity {

    private static final String TAG = MigrationBaseActivityImpl.class.getSimpleName();

    @Override
    protected void startExportSetting() {
        // The exporter is started for a result, so its result returns to this activity tagged with
        // request code 1000.
        Activity.startActivityForResult(this, Intent.createObject(MigrationBaseActivityImpl.this,
                PreferenceExporterActivity.class),
                1000);
    }

    @Override
    protected String getAppName() {
        return Activity.getString(this, R.string.migration_app_name);
    }

    @Override
    protected String getPlayStorePackageName() {
        return Constants.PLAYSTORE_SECURE_WEB_PACKAGE_NAME;
    }

    @Override
    protected void ctx_onStop() {
        super.ctx_onStop();
        // Reverses ctx_onStart: decrement and clearing showing here pair with setShowing and
        // increment there, keeping the counter balanced across start and stop.
        ActivityStateManager.getInstance(this, 0).decrement();
        ActivityStateManager.getInstance(this, 0).setShowing(false);
    }

    @Override
    protected void ctx_onStart() {
        super.ctx_onStart();
        Log.d(TAG, "Showing migration guide");
        ActivityStateManager.getInstance(this, 0).setShowing(true);
        ActivityStateManager.getInstance(this, 0).increment();
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        // Set orientation as portrait for phone
        if (!Util.isTablet(this)) {
            // Set before calling super; tablets keep whatever orientation is otherwise requested.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onMAMCreate(savedInstanceState);
    }

    @Override
    public void onMAMDestroy() {
        SharedPreferences prefs = ((MobileBrowserApplication)
                MobileBrowserApplication.getCurrentApplicationContext()).getPrefsInstance();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // commit writes synchronously before teardown continues; the stored value is wall-clock
        // milliseconds since the epoch.
        prefsEditor.putLong("last_migration_guide_viewed_time", System.currentTimeMillis())
                   .commit();

        super.onMAMDestroy();
    }

    @Override
    protected boolean isExportSettingSupported() {
        // Always true, so the base class treats settings export as available.
        return true;
    }
}

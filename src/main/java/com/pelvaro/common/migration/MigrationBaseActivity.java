/*
 * Shows a guide screen that asks the user to install another app from the Play Store. Subclasses
 * supply the app name for the message, the store package for the link, and whether settings export
 * is offered. The export button is hidden when export is not offered; a click on it calls
 * startExportSetting.
 */
package com.pelvaro.common.migration;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import com.pelvaro.media.R;

/**
 * The migration guide: tells the user to get the app (getAppName) from the Play Store, opens its
 * store page, and, where the app supports it, lets the user export the settings first.
 */
public abstract class MigrationBaseActivity extends MAMAppCompatActivity {

    protected abstract void startExportSetting();

    protected abstract String getAppName();

    protected abstract String getPlayStorePackageName();

    protected abstract boolean isExportSettingSupported();

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.migration_guide);
        ((TextView) findViewById(R.id.migration_message)).setText(getString(R.string.migration_message, getAppName()));
        findViewById(R.id.migration_get_app).setOnClickListener(v -> openStorePage());
        View export = findViewById(R.id.migration_export_settings);
        export.setVisibility(isExportSettingSupported() ? View.VISIBLE : View.GONE);
        export.setOnClickListener(v -> startExportSetting());
    }

    void openStorePage() {
        // The market scheme opens the store app. When no activity handles it, the same page is
        // opened on the store's website instead, so a device without the store app still reaches
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPlayStorePackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPlayStorePackageName())));
        }
    }
}

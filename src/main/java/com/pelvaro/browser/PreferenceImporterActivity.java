/*
 * Reads a JSON settings file from the launching intent's URI with Gson into a PreferenceMapper,
 * then shows a progress dialog and hands this activity to the mapper's importPreferences.
 * onPreferencesImported is the single exit: it stops the progress, toasts success or failure,
 * starts WebViewActivity and finishes. When there is no URI, or the file cannot be read or parsed,
 * it is called at once with false and no progress is shown.
 */
package com.pelvaro.browser;

import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.Log;
import com.pelvaro.browser.settings.PreferenceMapper;
import com.pelvaro.common.ProgressFragment;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Opens a settings file exported by PreferenceExporterActivity (a .worxweb file, e.g. a mail
 * attachment), applies it through PreferenceMapper, tells the user how it went and goes on to
 * the browser.
 */
public class PreferenceImporterActivity extends BaseActivity {
    public static String TAG = "PreferenceImporterActivity";

    @Override
    protected void ctx_onCreate(Bundle savedInstanceState) {
        super.ctx_onCreate(savedInstanceState);
        // A null intent, or one without data, becomes a failed import rather than a crash.
        Uri data = getIntent() == null ? null : getIntent().getData();
        PreferenceMapper mapper = data == null ? null : read(data);
        if (mapper == null) {
            onPreferencesImported(false);
            return;
        }
        // Not cancellable, so the user cannot leave the screen while the settings are being
        // applied.
        new ProgressFragment.Builder(this, getString(R.string.importing_settings)).setCancellable(false).show();
        mapper.importPreferences(this);
    }

    private PreferenceMapper read(Uri data) {
        // If the resolver gives a null stream, the InputStreamReader constructor throws
        // NullPointerException, which the catch below also handles.
        try (InputStream in = citrix.android.content.ContentResolver.openInputStream(getContentResolver(), data);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, PreferenceMapper.class);
        } catch (IOException | JsonParseException | NullPointerException e) {
            Log.e(TAG, "Could not read settings from " + data + ": " + e.getMessage());
            return null;
        }
    }

    public void onPreferencesImported(Boolean imported) {
        ProgressFragment.stopProgress(this);
        // Boolean.TRUE.equals treats a null argument as failure.
        UserAlert.showToast(this, Boolean.TRUE.equals(imported) ? R.string.import_settings_done : R.string.import_settings_failed);
        startActivity(citrix.android.content.Intent.createObject(this, WebViewActivity.class));
        finish();
    }
}

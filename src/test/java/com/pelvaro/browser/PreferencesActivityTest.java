package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;

import com.pelvaro.browser.launchdarkly.FeatureFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The settings screen: its headers, and the advanced options' pop-up switch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class PreferencesActivityTest {
    private ActivityController<PreferencesActivity> mController;

    @Before
    public void setUp() {
        FeatureFlags.setIsInTestMode(true);
        FeatureFlags.setTestModeReturnValue(false);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        ShadowPausedAsyncTask.reset();
    }

    private PreferencesActivity start(Intent intent) {
        mController = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return mController.get();
    }

    /** The browser's menu item, as the user opens settings. */
    private static Intent settingsFromTheBrowser() {
        ActivityController<WebViewActivity> browser = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(browser.get()).clickMenuItem(R.id.menuItemSettings);
        Intent settings = shadowOf(browser.get()).getNextStartedActivity();
        browser.pause().stop().destroy();
        return settings;
    }

    @Test
    public void settingsOpenOnTheirHeaders() {
        Intent settings = settingsFromTheBrowser();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
        PreferencesActivity activity = start(settings);

        ListAdapter headers = activity.getListAdapter();
        List<Integer> titles = new ArrayList<>();
        for (int i = 0; i < headers.getCount(); i++) {
            titles.add(((PreferenceActivity.Header) headers.getItem(i)).titleRes);
        }
        assertTrue(titles.contains(R.string.advancedSettingsPreference));
        assertTrue(titles.contains(R.string.aboutPreferenceTitle));
        assertTrue(titles.contains(R.string.legalNoticesPreferenceTitle));
        assertTrue(titles.contains(R.string.export_settings_title));
    }

    @Test
    public void theBlockPopUpsSwitchIsWrittenToTheBrowser() {
        MobileBrowserApplication app = (MobileBrowserApplication) RuntimeEnvironment.getApplication();
        app.writePopupOption(true);
        PreferencesActivity activity = start(settingsFromTheBrowser()
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesActivity.AdvancedOptions.NAME)
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true));

        PreferenceFragment options = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        SwitchPreference blockPopUps = (SwitchPreference) options.findPreference(activity.getString(R.string.DisablePopupKey));
        assertFalse(blockPopUps.isChecked());
        blockPopUps.setChecked(true);

        assertFalse(app.isPopupEnabled());
    }
}

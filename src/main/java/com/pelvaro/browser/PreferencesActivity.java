/*
 * Builds the browser's settings screen as a list of headers, each either opening a nested fragment
 * or, for headers without a fragment, starting an action directly. ctx_onCreate sets up a centred
 * custom title and starts a background task that decides whether the disabled-features header
 * stays; onBuildHeaders produces the list, and onHeaderClick handles the theme, export and
 * clear-defaults rows. The nested fragments share this activity's m_prefScreen field: they store
 * their screen and register the activity as a shared-preference listener in onResume, and
 * unregister in onPause. Switch changes arrive in onSharedPreferenceChanged and are written
 * through to the browser application object.
 */
package com.pelvaro.browser;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import citrix.android.content.CursorLoader;
import citrix.android.content.Intent;

import draleVel.android.webkit.WebViewClient;

import com.pelvaro.Log;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.database.Feature;
import com.pelvaro.browser.homepage.HomePageInfo;
import com.pelvaro.browser.homepage.HomePageUpdater;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.launchdarkly.LaunchDarklyFeatures;
import com.pelvaro.browser.settings.AppCompatPreferenceActivity;
import com.pelvaro.common.ProgressFragment;
import com.pelvaro.common.activitylauncher.PreferredActivityItem;
import com.pelvaro.common.activitylauncher.PreferredActivityParser;
import com.pelvaro.common.ui.ActionSheet;
import com.pelvaro.common.ui.BottomSheet;
import com.pelvaro.common.ui.ChatBubblePopupSheet;
import com.pelvaro.util.CtxSwitchPreference;
import com.pelvaro.util.DualTextCustomPreference;
import com.pelvaro.util.EditTextWithClearButton;
import com.pelvaro.util.Util;
import com.pelvaro.viewcertificate.SSLCertificateManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements the shared-preference listener so that nested fragments can route switch changes
 * here, and the action-sheet callback so that both the theme sheet and the export sheet report
 * their choices to onActionSheetOptionClick.
 */
public class PreferencesActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ActionSheet.IActionSheetCallback
{

    private static final String TAG = "PreferencesActivity";
    private TextView m_Title;
    private PreferenceScreen m_prefScreen;
    private Preference mCleardataPreference;
    /**
     * True when headers are hidden or the layout is not multi-pane; several fragments read it in
     * onResume to clear the padding of their parent view.
     */
    private boolean mSinglePane = false;
    /**
     * Starts true so the first header build already includes the disabled-features header; if
     * DisabledFeaturesTask finds none, onPostExecute sets it false and rebuilds the headers
     * without it.
     */
    private boolean mHasDisabledFeatures = true;
    private DisabledFeaturesTask mDisabledFeaturesTask;
    /**
     * Set when the activity is launched with ACTION_LAUNCH_DISABLE_FEATURE_SETTING, and consumed
     * once in onPostExecute to open that header automatically.
     */
    private boolean mIsDisabledFeatureSettingRequested;
    private static final String ACTION_LAUNCH_DISABLE_FEATURE_SETTING = "AccountSettings.ACTION_LAUNCH_DISABLE_FEATURE_SETTING";
    /**
     * Expressed in seconds and multiplied by 1000 where it is posted, so the analytics event fires
     * 3000 ms after a theme choice.
     */
    private static final int APP_THEME_ANALYTICS_SEND_DELAY_SECONDS = 3;
    /**
     * Created lazily and then reused, so the header added to the list and the one searched for
     * later are the same object.
     */
    private Header mDisabledFeaturesHeader;
    /**
     * The list last filled by onBuildHeaders; onPostExecute searches it by reference to find the
     * disabled-features header's position.
     */
    private List<Header> mGeneratedHeaders;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, which is the main thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public void ctx_onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before the content view is installed, which happens
        // inside the superclass's create.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // Computed before the superclass create runs, so the value is ready before any fragment
        // can be attached and resumed.
        mSinglePane = onIsHidingHeaders() || !onIsMultiPane();
        super.ctx_onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the view is handed to the action bar as its custom view
        // below.
        View customTitleView = inflater.inflate(R.layout.action_bar_center_title_with_back, null);
        m_Title = (TextView) citrix.android.view.View.findViewById(customTitleView, R.id.title);
        if(m_Title != null)
        {
            m_Title.setText(R.string.strSettings);
        }

        View backImageView = citrix.android.view.View.findViewById(customTitleView, R.id.image_back);
        if(backImageView != null)
        {
            // The custom back arrow closes the whole settings activity instead of stepping back
            // through fragments.
            backImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
            backImageView.setVisibility(View.VISIBLE);
        }
        ActionBar actionBar = getSupportActionBar();
        // MATCH_PARENT width combined with CENTER gravity lets the title sit centred across the
        // full action bar.
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        actionBar.setCustomView(customTitleView, layout);
        actionBar.setDisplayShowHomeEnabled(false);
        // setDisplayOptions replaces every display flag, so only the custom view remains and the
        // default title and home icon are hidden.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        WebViewCommon.setInsetsForParentToolBar(customTitleView);
        // Forces onBuildHeaders to run again now that the action bar is configured.
        invalidateHeaders();

        // On tablets the home-as-up affordance is also shown; onOptionsItemSelected handles its
        // android.R.id.home click by finishing.
        if (com.pelvaro.util.Util.isTablet(this))
        {
            com.pelvaro.util.Util.setDisplayHomeAsUpEnabled(this, true);
        }
        ListView mListView = getListView();
        mListView.setCacheColorHint(0);

        // Launches made through actionDisabledFeatureSettings carry this action and ask for the
        // disabled-features pane to open on its own.
        if (ACTION_LAUNCH_DISABLE_FEATURE_SETTING.equals(Intent.getAction(getIntent())))
        {
            mIsDisabledFeatureSettingRequested = true;
        }

        mDisabledFeaturesTask = new DisabledFeaturesTask(this);
        // Runs on the thread-pool executor, so it is not queued behind other AsyncTasks that share
        // the default serial executor.
        mDisabledFeaturesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Divider drawable and a one-pixel height are set together so the list shows a thin line
        // between rows.
        mListView.setDivider(citrix.android.preference.PreferenceActivity.getResources(this).getDrawable(R.drawable.horizontal_divider));
        mListView.setDividerHeight(1);
    }


    @Override
    public void setTitle(int titleId)
    {
        // In single-pane mode fragment titles are mirrored into the custom title view; in
        // multi-pane mode the custom title keeps showing the settings label.
        super.setTitle(titleId);
        if(!onIsMultiPane())
        {
            if(m_Title != null)
                m_Title.setText(titleId);
        }
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        if(!onIsMultiPane())
        {
            if(m_Title != null)
                m_Title.setText(title);
        }
    }

    /**
     * Returns true only for the home item, which finishes the activity; every other item reports
     * false and is not passed to the superclass.
     */
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean isHandled = false;
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                isHandled = true;
                finish();
                break;
        }
        return isHandled;
    }

    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        // PreferenceActivity refuses to load any fragment not accepted here, so each new settings
        // fragment must be added to this list. The disabled-features name must match the string
        // used in getDisabledFeatureHeader.
        return (AdvancedOptions.NAME.equals(fragmentName)
                || About.NAME.equals(fragmentName)
                || LegalNotices.NAME.equals(fragmentName)
                || PrivacyPolicy.NAME.equals(fragmentName)
                || ClearDataFragment.NAME.equals(fragmentName)
                || HomePageSettingFragment.NAME.equals(fragmentName)
                || "com.pelvaro.browser.launchdarkly.DisabledFeaturesFragment".equals(fragmentName));
    }

    @Override
    public void onBuildHeaders(List<Header> target)
    {
        // The theme header is offered only on Android Q or later. It has no fragment, so
        // onHeaderClick recognises it by its title resource.
        if (com.pelvaro.util.Util.isAndroidQOrLater()) {
            Header themeHeader = new Header();
            themeHeader.titleRes = R.string.app_theme_label;
            // The summary mirrors the stored mode; any value other than MODE_NIGHT_YES or
            // MODE_NIGHT_NO, such as follow-system, shows the default label.
            switch (((MobileBrowserApplication) MobileBrowserApplication.getCurrentApplicationContext()).getAppTheme()) {
                case AppCompatDelegate.MODE_NIGHT_YES:
                    themeHeader.summaryRes = R.string.app_theme_dark;
                    break;
                case AppCompatDelegate.MODE_NIGHT_NO:
                    themeHeader.summaryRes = R.string.app_theme_light;
                    break;
                default:
                    themeHeader.summaryRes = R.string.app_theme_default;
            }
            target.add(themeHeader);
        }

        // Read once and reused for every header below; under the dark theme each header gets an
        // empty breadcrumb title.
        boolean isDarkTheme = com.pelvaro.util.Util.isDarkThemeActive(this);
        Header advanceSettingsHeader = new Header();
        advanceSettingsHeader.fragment = AdvancedOptions.NAME;
        advanceSettingsHeader.titleRes = R.string.advancedSettingsPreference;
        if (isDarkTheme) {
            advanceSettingsHeader.breadCrumbTitle = "";
        }
        target.add(advanceSettingsHeader);

        Header aboutHeader = new Header();
        aboutHeader.fragment = About.NAME;
        aboutHeader.titleRes = R.string.aboutPreferenceTitle;
        if (isDarkTheme) {
            aboutHeader.breadCrumbTitle = "";
        }
        target.add(aboutHeader);

        Header legalNoticesHeader = new Header();
        legalNoticesHeader.fragment = LegalNotices.NAME;
        legalNoticesHeader.titleRes = R.string.legalNoticesPreferenceTitle;
        if (isDarkTheme) {
            legalNoticesHeader.breadCrumbTitle = "";
        }
        target.add(legalNoticesHeader);

        Header privacyPolicyHeader = new Header();
        privacyPolicyHeader.fragment = PrivacyPolicy.NAME;
        privacyPolicyHeader.titleRes = R.string.legalNoticesPrivacyPolicyTitle;
        if (isDarkTheme) {
            privacyPolicyHeader.breadCrumbTitle = "";
        }
        target.add(privacyPolicyHeader);
        // Only show this option if there are disabled features
        if (mHasDisabledFeatures)
        {
            target.add(getDisabledFeatureHeader());
        }
        //export settings
        Header exportSettingsHeader = new Header();
        exportSettingsHeader.titleRes = R.string.export_settings_title;
        target.add(exportSettingsHeader);

        // The title resource chosen below also decides what a click does: only clearDefaults
        // triggers clearing, and preference_no_default does nothing.
        Header clearDefaultHeader = new Header();
        try
        {
            HashSet<PreferredActivityItem> prefList = PreferredActivityParser
                    .getInstance(citrix.android.preference.PreferenceActivity.getApplicationContext(this))
                    .getList();
            // For example, one saved preferred-activity entry gives the clearDefaults title, while
            // a null or empty set gives preference_no_default.
            if (prefList != null && prefList.size() > 0)
            {
                clearDefaultHeader.titleRes = R.string.clearDefaults;
            }
            else
            {
                clearDefaultHeader.titleRes = R.string.preference_no_default;
            }
            if (isDarkTheme) {
                clearDefaultHeader.breadCrumbTitle = "";
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            // If parsing fails, the header is still added below, but with no title resource set.
            Log.e(TAG, Log.getStackTraceString(e));
        }
        target.add(clearDefaultHeader);
        // Kept by reference so onPostExecute can find the disabled-features header's index in this
        // same list.
        mGeneratedHeaders = target;
    }

    @Override
    public void onHeaderClick(final Header header, final int position)
    {
        // The headers handled here carry no fragment, so the title resource acts as their action
        // key. The superclass call at the end still runs for every header.
        if (header.titleRes == R.string.export_settings_title) {
            ActionSheet actionSheet;
            // Phones get a bottom sheet; tablets get a popup anchored to the list child at the
            // clicked position.
            if (!com.pelvaro.util.Util.isTablet(this))
            {
                actionSheet = new BottomSheet(this,
                        citrix.android.preference.PreferenceActivity.getString(this, R.string.export_settings_dialog_text),
                        R.menu.export_settings_preference_menu,
                        this);
            }
            else
            {
                actionSheet = new ChatBubblePopupSheet(this,
                        citrix.android.preference.PreferenceActivity.getString(this, R.string.export_settings_dialog_text),
                        R.menu.export_settings_preference_menu,
                        getListView().getChildAt(position),
                        this);
            }
            // The export sheet shows a cancel entry, while the theme sheet below hides it.
            actionSheet.showCancelMenu(true);
            UserAlert.logSheet(R.string.export_settings_dialog_text);
            actionSheet.show();
        }

        else if (header.titleRes == R.string.clearDefaults)
        {
            try
            {
                // After clearing, a toast confirms the result, the content is refreshed and a
                // success event is sent. The header's title is then switched in place, so a second
                // click no longer matches this branch.
                PreferredActivityParser
                        .getInstance(citrix.android.preference.PreferenceActivity.getApplicationContext(this))
                        .clearAll();
                UserAlert.showToast(this, R.string.default_preference_cleared);
                super.ctx_onContentChanged();
                AnalyticsHelper.sendEvent("SettingScreenEvents", "DefaultsCleared", "Success", this);
                header.titleRes = R.string.preference_no_default;
            }
            catch (XmlPullParserException e)
            {
                AnalyticsHelper.sendEvent("SettingScreenEvents", "DefaultsCleared", "Failure : XmlPullParserException", this);
                Log.e(TAG, Log.getStackTraceString(e));
            }
            catch (IOException e)
            {
                AnalyticsHelper.sendEvent("SettingScreenEvents", "DefaultsCleared", "Failure : IOException", this);
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else if (header.titleRes == R.string.app_theme_label) {
            ActionSheet actionSheet;
            if (!Util.isTablet(this)) {
                actionSheet = new BottomSheet(this, citrix.android.preference.PreferenceActivity.getString(this, R.string.app_theme_dialog_title), R.menu.app_theme_preference_menu, this);
            } else {
                actionSheet = new ChatBubblePopupSheet(this, citrix.android.preference.PreferenceActivity.getString(this, R.string.app_theme_dialog_title), R.menu.app_theme_preference_menu, getListView().getChildAt(position), this);
            }
            actionSheet.showCancelMenu(false);
            UserAlert.logSheet(R.string.app_theme_dialog_title);
            actionSheet.show();
        }

        // Always delegated, so headers that have a fragment open it through the standard
        // PreferenceActivity path.
        super.onHeaderClick(header, position);
    }

    @Override
    public void onPrepareActionSheetView(Menu menu) {

    }

    @Override
    public void onActionSheetOptionClick(MenuItem menuItem) {
        // Items from both the theme menu and the export menu arrive here; ids from neither menu
        // are ignored.
        switch (menuItem.getItemId()) {
            case R.id.menu_app_theme_light:
                performThemeChange(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case R.id.menu_app_theme_dark:
                performThemeChange(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case R.id.menu_app_theme_default:
                performThemeChange(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case R.id.menu_export_settings:
                citrix.android.preference.PreferenceActivity.startActivity(PreferencesActivity.this, Intent.createObject(PreferencesActivity.this, PreferenceExporterActivity.class));
                break;
        }
    }

    @Override
    public void onDismiss() {

    }

    /**
     * Only a mode that differs from the stored one is saved, applied as the default night mode and
     * followed by recreate(). The analytics event is scheduled in every case and reads the active
     * theme 3000 ms later, so follow-system reports the theme that was actually resolved.
     */
    private void performThemeChange(int nightMode) {
        MobileBrowserApplication mobileBrowserApplication = (MobileBrowserApplication) MobileBrowserApplication.getCurrentApplicationContext();
        if (nightMode != mobileBrowserApplication.getAppTheme()) {
            mobileBrowserApplication.setAppTheme(nightMode);
            AppCompatDelegate.setDefaultNightMode(nightMode);
            recreate();
        }

        mHandler.postDelayed(() -> AnalyticsHelper.sendEvent("AppThemeCategory", com.pelvaro.util.Util.isDarkThemeActive(this) ? "DarkTheme" : "LightTheme", null, this), APP_THEME_ANALYTICS_SEND_DELAY_SECONDS * 1000L);
    }

    @Override
    protected void ctx_onStop()
    {
        super.ctx_onStop();
        // Paired with the increment in ctx_onStart, so the shared counter rises and falls once per
        // visible period.
        ActivityStateManager.getInstance(this, 0).decrement();
    }

    @Override
    protected void ctx_onStart()
    {
        super.ctx_onStart();
        ActivityStateManager.getInstance(this, 0).increment();
    }

    @Override
    protected void ctx_onDestroy()
    {
        super.ctx_onDestroy();
        if (mDisabledFeaturesTask != null)
        {
            // cancel(true) may interrupt the background thread; AsyncTask then calls onCancelled
            // instead of onPostExecute, which removes the progress indicator without touching the
            // headers.
            mDisabledFeaturesTask.cancel(true);
        }
        mDisabledFeaturesTask = null;
    }

    /**
     * Get newly created header if it is not request for feature so that new
     * header can be compared with header list for further actions.
     */
    private Header getDisabledFeatureHeader()
    {
        // The same instance is returned on every call, which is what makes the reference
        // comparison in onPostExecute match the header that onBuildHeaders added.
        if (mDisabledFeaturesHeader == null)
        {
            mDisabledFeaturesHeader = new Header();
            mDisabledFeaturesHeader.titleRes = R.string.header_label_disabled_features_preferences;
            mDisabledFeaturesHeader.fragment = "com.pelvaro.browser.launchdarkly.DisabledFeaturesFragment";
        }
        return mDisabledFeaturesHeader;
    }

    /**
     * Static entry point that opens settings directly on the disabled-features pane.
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it, and the action
     * string is detected in ctx_onCreate.
     */
    public static void actionDisabledFeatureSettings(Context context)
    {
        android.content.Intent targetIntent = Intent.createObject(context, PreferencesActivity.class);
        Intent.setFlags(targetIntent, android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent.setAction(targetIntent, ACTION_LAUNCH_DISABLE_FEATURE_SETTING);
        citrix.android.content.Context.startActivity(context, targetIntent);
    }

    /**
     * Decides in the background whether any disabled feature is left that the user can interact
     * with. The result is applied to the headers on the UI thread.
     */
    private class DisabledFeaturesTask extends AsyncTask<Void, Void, Boolean>
    {

        private Context mContext;

        public DisabledFeaturesTask(Context context)
        {
            mContext = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Progress is shown on the UI thread before the background work begins, and it is
            // stopped in both onPostExecute and onCancelled.
            ProgressFragment.showProgress(PreferencesActivity.this,
                    citrix.android.preference.PreferenceActivity.getString(PreferencesActivity.this, R.string.strLoading));
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            ArrayList<Feature> disabledFeatureList = Feature.getDisabledFeatureList(mContext);
            // A null or empty list means there is nothing to show, so the result is false.
            if ((disabledFeatureList == null) || (disabledFeatureList.size() <= 0)) return false;
            Iterator<Feature> itr = disabledFeatureList.iterator();
            // Features the user cannot interact with are removed through the iterator, filtering
            // the list in place; the loop also stops early once the task is cancelled. For
            // example, three disabled features with one non-interactive leave two entries, so the
            // result is true.
            while (itr.hasNext() && !isCancelled())
            {
                Feature feature = itr.next();
                if (!LaunchDarklyFeatures.getInstance().canHaveUserInteraction(mContext, feature.getFeatureName()))
                {
                    itr.remove();
                }
            }
            // A result from a cancelled run is never applied, because AsyncTask delivers
            // onCancelled instead of onPostExecute.
            return (disabledFeatureList.size() > 0);
        }

        @Override
        protected void onPostExecute(Boolean haveDisabledFeatures)
        {
            super.onPostExecute(haveDisabledFeatures);
            ProgressFragment.stopProgress(PreferencesActivity.this);
            // The flag is stored before invalidateHeaders so that the rebuild reads the new value
            // and leaves the header out.
            mHasDisabledFeatures = haveDisabledFeatures;
            // A rebuild is needed only for false, because the first build already included the
            // header when the flag was true.
            if (!mHasDisabledFeatures) invalidateHeaders();
            if (mIsDisabledFeatureSettingRequested && mHasDisabledFeatures)
            {
                // The loop finds the header's index by reference identity and opens it through
                // onHeaderClick with that position.
                for (int i = 0; i < mGeneratedHeaders.size(); i++)
                {
                    if (mGeneratedHeaders.get(i) == (getDisabledFeatureHeader()))
                    {
                        onHeaderClick(getDisabledFeatureHeader(), i);
                    }
                }
                // Cleared so that the automatic open happens only once for the launch that asked
                // for it.
                mIsDisabledFeatureSettingRequested = false;
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            ProgressFragment.stopProgress(PreferencesActivity.this);
        }
    }

    /**
     * Advanced-options pane: loads the preferences XML, removes hidden entries, seeds the switches
     * from the application object and shows the current home page title, which it gets from a
     * cursor loader.
     */
    public static class AdvancedOptions extends PreferenceFragment implements LoaderManager.LoaderCallbacks<Cursor>
    {
        public static final String NAME = "com.pelvaro.browser.PreferencesActivity$AdvancedOptions";
        private PreferencesActivity m_prefsActivity;
        /**
         * The id only needs to be unique within this fragment's LoaderManager.
         */
        private final int LOADER_ID = 121;
        DualTextCustomPreference mHomePagePreference;

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            // The cast means this fragment can only be hosted by PreferencesActivity.
            m_prefsActivity = (PreferencesActivity) activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The XML must be loaded before any findPreference call below can return entries.
            addPreferencesFromResource(R.xml.preferences_advancedoptions);
            hideEnableAcceleration();
            hidePrivateBrowsing();
            // Stored on the activity, and routed to ClearDataFragment so that tapping the entry
            // opens that pane.
            m_prefsActivity.mCleardataPreference = getPreferenceManager().findPreference(getString(R.string.manageDataPreferenceKey));
            m_prefsActivity.mCleardataPreference.setFragment(ClearDataFragment.NAME);
            // Routed to HomePageSettingFragment; its title text is filled in later by
            // onLoadFinished.
            mHomePagePreference = (DualTextCustomPreference) getPreferenceManager().findPreference(getString(R.string.SetHomePageKey));
            mHomePagePreference.setFragment(HomePageSettingFragment.NAME);
            MobileBrowserApplication mobileBrowserApplication = ((MobileBrowserApplication) MobileBrowserApplication.getCurrentApplicationContext());
            CtxSwitchPreference disablePopupPreference = (CtxSwitchPreference) getPreferenceManager().findPreference(getString(R.string.DisablePopupKey));

            CtxSwitchPreference downloadPreference =
                    (CtxSwitchPreference) getPreferenceManager().findPreference(getString(R.string.AutomaticallyOpenDownloadFilesKey));
            // The download switch is shown only when its feature flag is on and the application
            // object is available; otherwise it is removed from the screen.
            if (FeatureFlags.isAutomaticallyOpenDownloadedFiles() && mobileBrowserApplication != null) {
                downloadPreference.setChecked(mobileBrowserApplication.isAutomaticallyOpenDownloadFiles());
            } else {
                getPreferenceScreen().removePreference(downloadPreference);
            }
            if (mobileBrowserApplication != null)
                disablePopupPreference.setChecked(!mobileBrowserApplication.isPopupEnabled());
            // Starts or reconnects the home-page query; results arrive in onLoadFinished.
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }

        private void hideEnableAcceleration()
        {
            Preference hardwareAccPreference = getPreferenceManager().findPreference(getString(R.string.EnableHardwareAccelerationKey));
            // The null check means a layout without this key does not trigger a removal.
            if (hardwareAccPreference != null)
            {
                getPreferenceScreen().removePreference(hardwareAccPreference);
            }
        }

        private void hidePrivateBrowsing()
        {
            Preference privatePreference = getPreferenceManager().findPreference(getString(R.string.EnablePrivateBrowsingKey));
            if (privatePreference != null)
            {
                getPreferenceScreen().removePreference(privatePreference);
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // The screen is handed to the activity before the listener is registered, because
            // registration reads the shared preferences through that screen.
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();
            // In single-pane mode the parent view's padding is set to zero on every resume.
            if(m_prefsActivity.mSinglePane)
            {
                ((ViewGroup) getView().getParent()).setPadding(0,0,0,0);
            }
        }

        @Override
        public void onPause()
        {
            super.onPause();
            m_prefsActivity.removeSharedPreferencesChangeListener();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // Selects only rows flagged as the home page, with the flag bound as a parameter equal
            // to 1.
            String where = "isHomePage = ?";
            String[] selectArg = {"1"};
            return CursorLoader.createObject(m_prefsActivity, BookmarkAndFeatureContentProvider.CONTENT_URI,
                    BookmarkAndFeatureContentProvider.BookmarksProjection, where, selectArg, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data)
        {
            HomePageInfo homePage = null;
            // Only the first row is used; a null or empty cursor falls back to the default summary
            // text.
            if (data != null && data.moveToFirst())
            {
                homePage = new HomePageInfo(data);
            }
            if (homePage != null)
            {
                mHomePagePreference.setTitleText(homePage.getTitle());
            } else
            {
                mHomePagePreference.setTitleText(getString(R.string.home_preference_default_summary));
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {
            Log.d("", "");
        }
    }

    public static class About extends PreferenceFragment
    {
        public static final String NAME = "com.pelvaro.browser.PreferencesActivity$About";
        private PreferencesActivity m_prefsActivity;

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity) activity;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            try
            {
                super.onActivityCreated(savedInstanceState);
            }
            catch (RuntimeException e)
            {
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // When no preference XML has been loaded, getPreferenceScreen returns null, and the
            // null checks in setSharedPreferencesChangeListener make registration do nothing.
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Inflated with no root because the view is returned to the fragment framework as is.
            View view = inflater.inflate(com.pelvaro.browser.R.layout.aboutdialog, null);
            TextView aboutText = (TextView) citrix.android.view.View.findViewById(view, com.pelvaro.browser.R.id.aboutText);
            if (aboutText != null)
            {
                aboutText.setText(AboutDialogPreference.getFormatedCrForAndroidWithVersion(getActivity()));
            }

            TextView copyRightDesc = (TextView) citrix.android.view.View.findViewById(view, com.pelvaro.browser.R.id.copyRightDesc);
            if (copyRightDesc != null)
            {
                copyRightDesc.setText(com.pelvaro.browser.R.string.copyRightDesc);
            }

            TextView copyRightLink = (TextView) citrix.android.view.View.findViewById(view, com.pelvaro.browser.R.id.copyRightLink);
            // LinkMovementMethod makes the links inside this text tappable.
            copyRightLink.setMovementMethod(LinkMovementMethod.getInstance());
            return view;
        }

        @Override
        public void onPause()
        {
            super.onPause();
            m_prefsActivity.removeSharedPreferencesChangeListener();
        }
    }

    /**
     * Clear-data pane: five rows each ask for confirmation in a dialog before running the matching
     * cleanup routine.
     */
    public static class ClearDataFragment extends PreferenceFragment implements View.OnClickListener
    {
        public static final String NAME = "com.pelvaro.browser.PreferencesActivity$ClearDataFragment";
        private TextView mClearHistory;
        private TextView mClearCache;
        private TextView mClearCookies;
        private TextView mClearUsernamePsswd;
        private TextView mClearAllData;
        private PreferencesActivity m_prefsActivity;

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity) activity;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            try
            {
                super.onActivityCreated(savedInstanceState);
            }
            catch (RuntimeException e)
            {
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            if(m_prefsActivity.mSinglePane)
            {
                ((ViewGroup) getView().getParent()).setPadding(0,0,0,0);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Passing false keeps the framework responsible for attaching the view to the
            // container.
            View view = inflater.inflate(R.layout.clear_data, container, false);
            mClearHistory = (TextView) citrix.android.view.View.findViewById(view, R.id.clearHistory);
            mClearCache = (TextView) citrix.android.view.View.findViewById(view, R.id.clearCache);
            mClearCookies = (TextView) citrix.android.view.View.findViewById(view, R.id.clearCookies);
            mClearUsernamePsswd = (TextView) citrix.android.view.View.findViewById(view, R.id.clearUsernamePassword);
            mClearAllData = (TextView) citrix.android.view.View.findViewById(view, R.id.clearAllData);

            // All five rows share this fragment's onClick, which switches on the clicked view's
            // id.
            mClearCache.setOnClickListener(this);
            mClearCookies.setOnClickListener(this);
            mClearHistory.setOnClickListener(this);
            mClearUsernamePsswd.setOnClickListener(this);
            mClearAllData.setOnClickListener(this);

            view.setBackgroundColor(getResources().getColor(R.color.header_background));
            return view;
        }

        /**
         * Each case builds a title, then formats the general warning with that title lowercased in
         * the default locale. For example, a title of "Clear cache" is inserted as "clear cache".
         * It then opens the dialog and logs the alert; ids outside the five cases do nothing.
         */
        public void onClick(View v)
        {
            int dialogId = v.getId();
            String mAlertTitle;
            String mAlertMessage;
            switch (dialogId)
            {
                case R.id.clearAllData:
                    mAlertTitle = getString(R.string.clearAllData);
                    mAlertMessage = String.format(getString(R.string.popup_general_warning), mAlertTitle.toLowerCase(Locale.getDefault()));
                    createDialog(dialogId, mAlertTitle, mAlertMessage);
                    UserAlert.logAlertDialog(R.string.clearAllData);
                    break;
                case R.id.clearCache:
                    mAlertTitle = getString(R.string.clearCache);
                    mAlertMessage = String.format(getString(R.string.popup_general_warning), mAlertTitle.toLowerCase(Locale.getDefault()));
                    createDialog(dialogId, mAlertTitle, mAlertMessage);
                    UserAlert.logAlertDialog(R.string.clearCache);
                    break;
                case R.id.clearCookies:
                    mAlertTitle = getString(R.string.clearCookies);
                    mAlertMessage = String.format(getString(R.string.popup_general_warning), mAlertTitle.toLowerCase(Locale.getDefault()));
                    createDialog(dialogId, mAlertTitle, mAlertMessage);
                    UserAlert.logAlertDialog(R.string.clearCookies);
                    break;
                case R.id.clearHistory:
                    mAlertTitle = getString(R.string.clearHistory);
                    mAlertMessage = String.format(getString(R.string.popup_general_warning), mAlertTitle.toLowerCase(Locale.getDefault()));
                    createDialog(dialogId, mAlertTitle, mAlertMessage);
                    UserAlert.logAlertDialog(R.string.clearHistory);
                    break;
                case R.id.clearUsernamePassword:
                    mAlertTitle = getString(R.string.clearUsernamePasswrd);
                    mAlertMessage = String.format(getString(R.string.popup_general_warning), mAlertTitle.toLowerCase(Locale.getDefault()));
                    createDialog(dialogId, mAlertTitle, mAlertMessage);
                    UserAlert.logAlertDialog(R.string.clearUsernamePasswrd);
                    break;
            }
        }

        /**
         * viewId is final because the positive-button listener captures it to choose the cleanup
         * routine when the user confirms.
         */
        public void createDialog(final int viewId, String mAlertTitle, String mAlertMessage)
        {
            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity(), R.style.AlertDialogTheme);
            alertDialog.setMessage(mAlertMessage);
            alertDialog.setPositiveButton(R.string.strClear, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // -1 marks that no case matched; a toast is shown only when a message resource
                    // was assigned.
                    int msgId = -1;
                    switch (viewId)
                    {
                        case R.id.clearAllData:
                            // History and all-data clearing use the content resolver, while the
                            // cache, cookie and form-data routines take no arguments.
                            Cleanup.clearEntireData(citrix.android.app.Activity.getContentResolver(getActivity()));
                            AnalyticsHelper.sendEvent("SettingScreenEvents", "ClearAllData", null, MobileBrowserApplication.getCurrentApplicationContext());
                            msgId = R.string.clrd_all_data;
                            break;
                        case R.id.clearCache:
                            Cleanup.clearEntireCache();
                            AnalyticsHelper.sendEvent("SettingScreenEvents", "ClearCache", null, MobileBrowserApplication.getCurrentApplicationContext());
                            msgId = R.string.clrd_cache;
                            break;
                        case R.id.clearCookies:
                            Cleanup.clearCookies();
                            AnalyticsHelper.sendEvent("SettingScreenEvents", "ClearCookies", null, MobileBrowserApplication.getCurrentApplicationContext());
                            msgId = R.string.clrd_cookies;
                            break;
                        case R.id.clearHistory:
                            Cleanup.clearEntireHistory(citrix.android.app.Activity.getContentResolver(getActivity()));
                            AnalyticsHelper.sendEvent("SettingScreenEvents", "ClearHistoy", null, MobileBrowserApplication.getCurrentApplicationContext());
                            msgId = R.string.clrd_history;
                            break;
                        case R.id.clearUsernamePassword:
                            Cleanup.clearEntireFormData();
                            AnalyticsHelper.sendEvent("SettingScreenEvents", "ClearUsernameAndPassword", null, MobileBrowserApplication.getCurrentApplicationContext());
                            msgId = R.string.clrd_username_psswd;
                            break;

                    }
                    if (msgId > 0)
                    {
                        UserAlert.showToast(m_prefsActivity, msgId);
                    }
                }
            });

            // Cancel only dismisses the dialog, so nothing is cleared.
            alertDialog.setNegativeButton(R.string.strCancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            Dialog d = alertDialog.create();
            d.show();
        }
    }

    public static class LegalNotices extends PreferenceFragment
    {
        /**
         * A page bundled with the app's assets, so the notice loads without network access.
         */
        private static final String LEGAL_NOTICE_HTML_FILE_URI = "file:///android_asset/legal_notice_license.htm";
        public static final String NAME = "com.pelvaro.browser.PreferencesActivity$LegalNotices";
        private PreferencesActivity m_prefsActivity;

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity) activity;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            try
            {
                super.onActivityCreated(savedInstanceState);
            }
            catch (RuntimeException e)
            {
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.legal_notices_dialog, container, false);
            WebView legalNoticesWebView = (WebView) citrix.android.view.View.findViewById(view, R.id.web_view);
            WebSettings webSettings = legalNoticesWebView.getSettings();
            // Zoom is switched off for this local page, unlike the privacy policy view.
            webSettings.setSupportZoom(false);
            // Passing true to applyForceDark adapts the page rendering to the dark theme where
            // supported.
            Util.applyForceDark(view.getContext(), webSettings, true);
            // Consuming the long press keeps the WebView from starting its default long-press
            // behaviour.
            legalNoticesWebView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    return true;//returning true means event has been handled, so long click will not be performed
                }
            });
            citrix.android.webkit.WebView.loadUrl(legalNoticesWebView, LEGAL_NOTICE_HTML_FILE_URI);
            // A transparent background lets the fragment's own background show through; software
            // layer rendering is set together with it.
            legalNoticesWebView.setBackgroundColor(Color.TRANSPARENT);
            legalNoticesWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            return view;
        }

        @Override
        public void onPause()
        {
            super.onPause();
            m_prefsActivity.removeSharedPreferencesChangeListener();
        }
    }

    /**
     * Privacy-policy pane: when the network is available it loads a remote page in a WebView;
     * otherwise it shows a message containing the same URL.
     */
    public static class PrivacyPolicy extends PreferenceFragment
    {
        public static final String NAME = "com.pelvaro.browser.PreferencesActivity$PrivacyPolicy";
        private PreferencesActivity m_prefsActivity;

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity) activity;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            try
            {
                super.onActivityCreated(savedInstanceState);
            }
            catch (RuntimeException e)
            {
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.legal_privacy_policy_dialog, container, false);
            WebView privacyPolicyWebView = (WebView) citrix.android.view.View.findViewById(view, R.id.web_view);

            // Only the connectivity check at creation time decides which branch runs; the view
            // does not switch branches later.
            if (com.pelvaro.util.Util.isNetworkAvailable(getActivity()))
            {
                // Allow zoom functionality
                WebSettings webSettings = privacyPolicyWebView.getSettings();
                webSettings.setSupportZoom(true);
                // A wide viewport with overview mode fits the page to the screen width. Built-in
                // zoom with its on-screen controls hidden leaves pinch zoom only.
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setBuiltInZoomControls(true);
                Util.setDisplayZoomControls(webSettings, false);
                privacyPolicyWebView.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        return true;//returning true means event has been handled, so long click will not be performed
                    }
                });
                citrix.android.webkit.WebView.loadUrl(privacyPolicyWebView, getString(R.string.privacy_policy_html_file_url));
                // The custom client adds a progress indicator, routes links with other schemes out
                // of the WebView, and gates certificate errors.
                citrix.android.webkit.WebView.setWebViewClient(privacyPolicyWebView, new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // Progress is shown at each page start and stopped at each finish, so
                        // following links inside the view repeats the cycle.
                        ProgressFragment.showProgress(PrivacyPolicy.this.getActivity(), getString(R.string.strLoading));
                    }

                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        super.onPageFinished(view, url);
                        ProgressFragment.stopProgress(PrivacyPolicy.this.getActivity());
                    }

                    @Override
                    public boolean ctx_shouldOverrideUrlLoading(WebView view, String url)
                    {
                        // http and https links return false and load inside this WebView. Any
                        // other scheme, such as mailto:, is parsed as an intent URI and the result
                        // of Util.startActivity is returned. A parse failure is logged and returns
                        // false.
                        Uri uri = Uri.parse(url);
                        String scheme = uri.getScheme();
                        boolean isHttpOrHttpsScheme = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);

                        if (isHttpOrHttpsScheme)
                        {
                            return false;
                        }
                        else
                        {
                            try
                            {
                                android.content.Intent intent = Intent.parseUri(uri.toString(), 0);
                                return Util.startActivity(intent, getActivity());
                            }
                            catch (URISyntaxException e)
                            {
                                Log.d(TAG, "Failed to parse uri: " + e.getLocalizedMessage());
                            }
                        }
                        return false;
                    }

                    // Loading continues past a certificate error only when the certificate manager
                    // has already accepted this certificate; otherwise the request is cancelled.
                    public void ctx_onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                    {
                        SSLCertificateManager sslCertMgr = SSLCertificateManager.getInstance();
                        SslCertificate sslCertificate = error.getCertificate();
                        if (sslCertMgr.isCertificateAccepted(sslCertificate))
                            handler.proceed();
                        else
                            handler.cancel();
                    }
                });
                // A white background with a software layer is set for the remote page.
                privacyPolicyWebView.setBackgroundColor(Color.WHITE);
                privacyPolicyWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            else
            {
                // With no network, the WebView is hidden and a message is shown in its place,
                // built by formatting the unavailable text with the policy URL.
                privacyPolicyWebView.setVisibility(View.GONE);
                TextView webViewMessage = (TextView) citrix.android.view.View.findViewById(view, R.id.privacy_policy_text_view);
                webViewMessage.setText(String.format(citrix.android.app.Activity.getResources(getActivity()).getString(R.string.privacy_policy_network_unavailable), getString(R.string.privacy_policy_html_file_url)));
                webViewMessage.setVisibility(View.VISIBLE);
            }
            return view;
        }

        @Override
        public void onPause()
        {
            super.onPause();
            m_prefsActivity.removeSharedPreferencesChangeListener();
        }
    }

    /**
     * Home-page editor: loads the current home page into two text fields and, when the pane
     * pauses, saves or deletes it depending on what the fields now contain.
     */
    public static class HomePageSettingFragment extends PreferenceFragment implements LoaderManager.LoaderCallbacks<Cursor>
    {
        public static final String NAME = "com.pelvaro.browser.PreferencesActivity$HomePageSettingFragment";
        private PreferencesActivity m_prefsActivity;
        private EditTextWithClearButton mUrlText, mTitleText;
        HomePageInfo mHomePage;
        /**
         * Taken from the loaded home page; when true, both fields are disabled and onPause writes
         * nothing.
         */
        private boolean mIsPolicyBookmark;
        /**
         * A snapshot of the field contents taken when loading finishes; null until then, and
         * onPause makes no change while it is null.
         */
        private String mOriginalUrl, mOriginalTitle;

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity) activity;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            try
            {
                super.onActivityCreated(savedInstanceState);
            }
            catch (RuntimeException e)
            {
            }
            // The loader starts after the superclass call, so its results arrive once the fields
            // from onCreateView exist.
            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            if(m_prefsActivity.mSinglePane)
            {
                ((ViewGroup) getView().getParent()).setPadding(0,0,0,0);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.sethomepage_fragment, container, false);
            mTitleText = (EditTextWithClearButton) citrix.android.view.View.findViewById(view, R.id.homepage_title);
            mUrlText = (EditTextWithClearButton) citrix.android.view.View.findViewById(view, R.id.homepage_url);
            return view;
        }

        @Override
        public void onPause()
        {
            super.onPause();
            // Both fields filled means save; both empty means delete; one filled and one empty
            // leads to neither action.
            boolean updateHomePage = !TextUtils.isEmpty(mTitleText.getText()) && !TextUtils.isEmpty(mUrlText.getText());
            boolean deleteHomePage = TextUtils.isEmpty(mTitleText.getText()) && TextUtils.isEmpty(mUrlText.getText());

            // if mOriginalUrl is null, bookmark updation not needed
            boolean updateOldBookmark = (mOriginalUrl != null)
                    && (!mOriginalUrl.equals(mUrlText.getText().toString())
                    || !mOriginalTitle.equals(mTitleText.getText().toString()));

            if (!mIsPolicyBookmark && updateOldBookmark)
            {
                if (updateHomePage)
                {
                    // The false flag together with execute() without arguments asks the updater to
                    // save the title and URL.
                    new HomePageUpdater(citrix.android.preference.PreferenceActivity.getApplicationContext(m_prefsActivity),
                                        null,
                                        mTitleText.getText().toString(),
                                        mUrlText.getText().toString(),
                                        null,
                                        false).execute();

                    AnalyticsHelper.sendUrlGaEvent(mUrlText.getText().toString(), citrix.android.app.Activity.getApplicationContext(getActivity()));
                } else if (deleteHomePage && mHomePage != null)
                {
                    // The true flag together with the home page id as a string asks the updater to
                    // remove that row; this branch runs only when a home page was loaded.
                    new HomePageUpdater(citrix.android.preference.PreferenceActivity.getApplicationContext(m_prefsActivity),
                                        null,
                                        mTitleText.getText().toString(),
                                        mUrlText.getText().toString(),
                                        null,
                                        true).execute(Long.toString(mHomePage.getId()));
                }
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            String where = "isHomePage = ?";
            String[] selectArg = {"1"};
            return CursorLoader.createObject(m_prefsActivity, BookmarkAndFeatureContentProvider.CONTENT_URI,
                    BookmarkAndFeatureContentProvider.BookmarksProjection, where, selectArg, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data)
        {
            // Reset first so that an empty result clears any earlier home page.
            mHomePage = null;
            if (data != null && data.moveToFirst())
            {
                mHomePage = new HomePageInfo(data);
            }

            // The clear icons are hidden before the text is filled in programmatically.
            mTitleText.setClearIconVisible(false);
            mUrlText.setClearIconVisible(false);
            if (mHomePage != null)
            {
                mTitleText.setText(mHomePage.getTitle());
                mUrlText.setText(mHomePage.getUrl());
                mIsPolicyBookmark = mHomePage.isSetByPolicy();
                // A home page set by policy cannot be edited here, so both fields are disabled.
                if (mIsPolicyBookmark)
                {
                    mTitleText.setEnabled(false);
                    mUrlText.setEnabled(false);
                }
            }

            // Taken after the fields are filled; with no home page both values are empty strings,
            // which are still non-null and so enable change detection in onPause.
            mOriginalTitle = mTitleText.getText().toString();
            mOriginalUrl = mUrlText.getText().toString();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {
        }
    }

    /**
     * Called by fragments in onResume; there is one field, so the most recently resumed fragment's
     * screen is the one used.
     */
    public void setFragmentPreferenceScreen(PreferenceScreen prefScreen)
    {
        m_prefScreen = prefScreen;
    }

    /**
     * The activity is registered on the shared preferences behind the current screen; a null
     * screen or null preferences object means nothing is registered.
     */
    public void setSharedPreferencesChangeListener()
    {
        if (null != m_prefScreen)
        {
            SharedPreferences sharedPrefs = m_prefScreen.getSharedPreferences();
            if (null != sharedPrefs)
            {
                sharedPrefs.registerOnSharedPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Unregisters through whatever screen is current at the time of the call, using the same null
     * checks as registration.
     */
    void removeSharedPreferencesChangeListener()
    {
        if (null != m_prefScreen)
        {
            SharedPreferences sharedPrefs = m_prefScreen.getSharedPreferences();
            if (null != sharedPrefs)
            {
                sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Keys that do not match a preference on the current screen are ignored. Matching keys are
     * dispatched by comparing them with the key resources.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference pref = m_prefScreen.findPreference(key);
        if (null != pref)
        {
            if (key.equals(citrix.android.preference.PreferenceActivity.getString(this, R.string.DisablePopupKey)))
            {
                // The popup switch means disable, so a checked switch turns popups off.
                if (getTwoStatePreferenceChecked(pref))
                {
                    enablePopup(false);
                }
                else
                {
                    enablePopup(true);
                }
            }
            else if (key.equals(citrix.android.preference.PreferenceActivity.getString(this, R.string.EnablePrivateBrowsingKey)))
            {
                if (getTwoStatePreferenceChecked(pref))
                {
                    WebViewActivity.getBrowserApplication().writePrivateBrowsing(true);
                }
                else
                {
                    WebViewActivity.getBrowserApplication().writePrivateBrowsing(false);
                }
            }
            else if (key.equals(citrix.android.preference.PreferenceActivity.getString(this, R.string.EnableHardwareAccelerationKey)))
            {
                if (getTwoStatePreferenceChecked(pref))
                {
                    enableHardwareAcceleration(true);
                }
                else
                {
                    enableHardwareAcceleration(false);
                }
            }
            else if (key.equals(citrix.android.preference.PreferenceActivity.getString(this, R.string.AutomaticallyOpenDownloadFilesKey)))
            {
                // The switch state is passed through as is; the helper persists it and sends an
                // analytics event with "true" or "false".
                enableAutomaticallyOpenDownloadFiles(getTwoStatePreferenceChecked(pref));

            }
        }
    }

    private void enableAutomaticallyOpenDownloadFiles(boolean writeAutomaticallyOpenDownloadFiles)
    {
        WebViewActivity.getBrowserApplication().writeAutomaticallyOpenDownloadFiles(writeAutomaticallyOpenDownloadFiles);
        AnalyticsHelper.sendEvent("SettingScreenEvents", "AutomaticallyOpenDownloadedFiles",Boolean.toString(writeAutomaticallyOpenDownloadFiles), this);
    }

    private void enableHardwareAcceleration(boolean writeHardwareAcceleration)
    {
        WebViewActivity.getBrowserApplication().writeHardwareAcceleration(writeHardwareAcceleration);
    }

    /**
     * Applies the popup setting to the running browser, persists it, and records the disabled
     * state as a user property. For example, enable=false is sent as "TRUE". Locale.ENGLISH keeps
     * the uppercase result the same on every device locale.
     */
    private void enablePopup(boolean enable)
    {
        Util.enablePopups(enable);
        WebViewActivity.getBrowserApplication().writePopupOption(enable);
        AnalyticsHelper.sendUserProperty(this, "IsPopUpDisabled", String.valueOf(!enable).toUpperCase(Locale.ENGLISH));
    }

    /**
     * SwitchPreference is tested first because it is itself a TwoStatePreference. Other
     * TwoStatePreference types are read through Util, and any other preference type reports false.
     */
    private static boolean getTwoStatePreferenceChecked(Preference preference)
    {
        boolean isChecked = false;
        if (preference instanceof SwitchPreference)
        {
            isChecked = ((SwitchPreference) preference).isChecked();
        }
        else if (preference instanceof TwoStatePreference)
        {
            isChecked = Util.getSwitchPreferenceState((TwoStatePreference) preference);
        }
        return isChecked;
    }

    @Override
    protected void ctx_onPause()
    {
        super.ctx_onPause();
        // Also unregisters when the activity pauses; unregistering a listener that is not
        // registered has no effect.
        removeSharedPreferencesChangeListener();
    }

    @Override
    public void ctx_onBackPressed()
    {
        super.ctx_onBackPressed();
    }
}

package com.pelvaro.browser.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.Log;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.policies.IWorxWebPolicy;
import com.pelvaro.mdx.sdk.MDXProvider;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * AnalyticsHelper
 * This class has methods for register Google analytics category, event and user properties.
 */
@SuppressWarnings("unused")
public class AnalyticsHelper {
    private static final String TAG = "AnalyticsHelper";

    public static final String CATEGORY_TNPS = "TNPS";
    public static final String CATEGORY_HOME_PAGE = "HomePageEvents";
    public static final String CATEGORY_TABS_SCREEN = "TabsScreenEvents";
    public static final String CATEGORY_SETTINGS = "SettingScreenEvents";
    public static final String CATEGORY_BOOKMARKS = "BookMarkEvents";
    public static final String CATEGORY_WEBVIEW = "WebViewEvents";
    public static final String CATEGORY_OFFLINE_PAGES = "OfflinePagesEvents";
    public static final String CATEGORY_URL = "URLCategory";
    public static final String CATEGORY_DOWNLOAD = "DownloadEvents";
    public static final String CATEGORY_FEATURE_FLAGS = "FeatureFlags";
    public static final String CATEGORY_APP_THEME = "AppThemeCategory";

    public static final String EVENT_TOGGLE_VIEW_MODE = "ViewModeToggled";
    public static final String EVENT_BOOKMARK = "BookMarkEvent";
    public static final String EVENT_BOOKMARK_DELETED = "BookMarkDeleted";
    public static final String EVENT_HOME_PAGE_SET = "HomePageSet";
    public static final String EVENT_HOME_PAGE_UPDATED = "HomePageUpdated";
    public static final String EVENT_FILE_CHOOSER = "StartFileChooser";
    public static final String EVENT_SSL_ERROR = "SSLError";
    public static final String EVENT_OFFLINE_PAGE_SAVED = "OfflinePageSaved";
    public static final String EVENT_DELETE_OFFLINE_PAGES = "DeleteOfflinePage";
    public static final String EVENT_HTTP_CREDENTIALS = "HTTPCredentialsEntered";
    public static final String EVENT_SETTINGS_EXPORTED = "SettingsExported";
    public static final String EVENT_EXIT = "Exit";
    public static final String EVENT_ARCHIVE_RETRIEVAL = "ArchiveRetrieval";
    public static final String EVENT_CLEAR_ALL_DATA = "ClearAllData";
    public static final String EVENT_CLEAR_COOKIES = "ClearCookies";
    public static final String EVENT_CLEAR_CACHE ="ClearCache";
    public static final String EVENT_CLEAR_HISTORY ="ClearHistoy";
    public static final String EVENT_DEFAULTS_CLEARED = "DefaultsCleared";
    public static final String EVENT_SEARCH_OR_URL = "SearchOrURLEvent";
    public static final String EVENT_REWRITE_CTXMOBILEBROWSER_SCHEME = "Rewrite CtxMobileBrowser Scheme";
    public static final String EVENT_ENTER_PRESSED_FROM_ADDRESS_BAR = "GoOrEnterPressedFromAddressBar";
    public static final String EVENT_AUTO_SUGGESTED_URL_USED = "AutoSuggestedURLUsed";
    public static final String EVENT_APP_LAUNCH = "AppLaunch";
    public static final String EVENT_PULL_TO_REFRESH = "Pull To Refresh";
    public static final String EVENT_REFRESH = "Refresh";
    public static final String EVENT_CANCEL = "Cancel";
    public static final String EVENT_TABS_BUTTON_PRESSED = "TabsButtonPressed";
    public static final String EVENT_FORWARD_PRESSED = "ForwardPressed";
    public static final String EVENT_BACK_PRESSED = "BackPressed";
    public static final String EVENT_CLOSE_TAB_FROM_TAB_SCREEN = "CloseTab";
    public static final String EVENT_NEW_TAB_FROM_TAB_SCREEN = "NewTab";
    public static final String EVENT_DELETE_DOWNLOADED_FILE = "DeleteDownloadedFile";
    public static final String EVENT_AUTOMATICALLY_OPEN_DOWNLOADED_FILES = "AutomaticallyOpenDownloadedFiles";
    public static final String EVENT_HOME_BUTTON_TAPPED = "HomeButtonTapped";
    public static final String EVENT_DOWNLOAD_SUCCESS = "DownloadSuccess";
    public static final String EVENT_DOWNLOAD_FAILURE = "DownloadFailure";
    public static final String EVENT_SORT_ORDER_CHANGE = "DownloadListSortOrderChange";
    public static final String EVENT_LIGHT_THEME = "LightTheme";
    public static final String EVENT_DARK_THEME = "DarkTheme";
    public static final String EVENT_ADDRESS_BAR_COPY_URL = "AddressBarCopyURL";
    public static final String EVENT_ADDRESS_BAR_PASTE = "AddressBarPaste";
    public static final String EVENT_APP_LEVEL_PERMISSION_SET = "AppLevelPermissionSet";
    public static final String EVENT_CLEAR_SAVED_USERNAMES_AND_PASS = "ClearUsernameAndPassword";
    public static final String EVENT_FETCH_FEATURES = "FetchFeatures";
    public static final String EVENT_INIT_FEATURES = "InitFeatures";
    public static final String EVENT_SAVE_FEATURES = "SaveFeatures";
    public static final String EVENT_DIALOG_SHOWN = "App Rating Dialog Displayed Event";
    public static final String EVENT_TAP_GREAT_SMILEY = "App Rating User Did Tap Great Smiley Event";
    public static final String EVENT_TAP_BAD_SMILEY = "App Rating User Did Tap Could Be Better Smiley Event";
    public static final String EVENT_FEEDBACK_GIVEN = "Feedback Sent";
    public static final String EVENT_DIALOG_DISMISSED = "Dialog Dismissed";
    public static final String EVENT_APP_RATED = "App Rated";
    public static final String EVENT_ISSUE_REPORTED = "App Rating User Did Report Issue Event";


    public static final String LABEL_ACCEPT_ALL_FILES = "AcceptAllFiles";
    public static final String LABEL_SUCCESS = "Success";
    public static final String LABEL_FAILURE = "Failure";
    public static final String LABEL_SORT_ORDER_DATE = "SortByDate";
    public static final String LABEL_SORT_ORDER_SIZE = "SortBySize";
    public static final String LABEL_FEEDBACK_SM = "Feedback sent by Secure Mail";
    public static final String LABEL_FEEDBACK_NOT_SM = "Feedback not sent by Secure Mail";
    public static final String LABEL_CTXMOBILEBROWSER = "ctxmobilebrowser";
    public static final String LABEL_CTXMOBILEBROWSER_S = "ctxmobilebrowsers";
    public static final String LABEL_PERMISSION_GRANTED = "Granted";
    public static final String LABEL_PERMISSION_NOT_GRANTED = "NotGranted";
    public static final String LABEL_PERMISSION_NOT_GRANTED_WITH_DONT_ASK_AGAIN = "NotGrantedWithDontAskAgain";
    public static final String LABEL_APP_LAUNCH_FROM_EXTERNAL_APP = "ExternalApp";
    public static final String LABEL_APP_LAUNCH_FROM_APP_DRAWER = "AppDrawer";
    public static final String LABEL_VIEW_CERTIFICATE = "ViewCertificate";
    public static final String LABEL_CANCEL = "Cancel";
    public static final String LABEL_CONTINUE = "Continue";
    public static final String LABEL_SEARCH = "Search";
    public static final String LABEL_URL = "URL";
    public static final String LABEL_ARCHIVE_RETRIEVAL_SUCCESS = "ArchiveRetrivalSuccess";
    public static final String LABEL_ARCHIVE_RETRIEVAL_FAIL = "ArchiveRetrivalFailed";
    public static final String LABEL_BOOKMARK_ITEM_INSERTED = "ItemInserted";
    public static final String LABEL_BOOKMARK_ITEM_UPDATED = "ItemUpdated";
    public static final String LABEL_EXIT_BACK_BUTTON = "BackButton";
    public static final String LABEL_EXIT_FROM_MENU = "Menu";
    public static final String LABEL_EXIT_CLOSE_ALL_TABS = "CloseAllTabs";
    public static final String LABEL_DESKTOP_VIEW= "Toggled to Desktop View";
    public static final String LABEL_MOBILE_VIEW= "Toggled to Mobile View";
    public static final String LABEL_MIME_TYPE = "Mime Type : ";

    public static final String GA_KEY_SUBEVENT = "subEvent";
    public static final String GA_KEY_DESCRIPTION = "description";
    public static final String GA_KEY_VALUE = "value";


    /**
     * Firebase based Analytics user properties
     */
    public static final String GA_USERPROP_CID = "CID";
    public static final String GA_USERPROP_PAC_FILE_URL = "PACFileURL";
    public static final String GA_USERPROP_ISHOMEPAGESET = "IsHomePageSet";
    public static final String GA_USERPROP_IS_POP_UP_DISABLED = "IsPopUpDisabled";
    public static final String GA_USERPROP_ANALYTICS_DETAILS = "AnalyticsDetails";
    public static final String GA_USERPROP_WEB_PASSWORD_CACHING = "WebPasswordCaching";
    public static final String GA_USERPROP_DISABLE_HTTP_TRAFFIC = "DisableHTTPTraffic";
    public static final String GA_USERPROP_BLOCK_POPUPS = "BlockPopUps";
    public static final String GA_USERPROP_DISABLE_LOCATION = "DisableLocation";
    public static final String GA_USERPROP_ENABLE_OFFLINE_PAGE = "EnableOfflinePage";
    public static final String GA_USERPROP_DISABLE_COOKIES = "DisableCookies";
    public static final String GA_USERPROP_URL_RESTRICTIONS = "URLRestrictions";
    public static final String GA_USERPROP_IS_SECUREMAIL_CONFIGURED = "IsSecureMailConfigured";
    public static final String GA_USERPROP_WORX_WEB_PRE_LOAD_BOOKMARKS = "WorxWebPreLoadBookmarks";
    public static final String GA_USERPROP_DISABLE_HTML5_LOCAL_STORAGE ="DisableHTML5LOCALSTORAGE";
    public static final String GA_USERPROP_UI_CUSTOMIZATIONS ="UiCustomizations";

    //Homepage and UI customization user property values
    public static final String HOME_PAGE_NOT_SET = "NotSet";
    public static final String HOME_PAGE_SET_BY_USER ="SetByUser";
    public static final String HOME_PAGE_SET_BY_POLICY ="SetByPolicy";
    public static final String UI_CUSTOMIZATION_SHOW_ALL ="ShowAll";
    public static final String UI_CUSTOMIZATION_HIDE_ALL ="HideAll";
    public static final String UI_CUSTOMIZATION_HIDE_ADDRESS ="HideAddress";
    public static final String UI_CUSTOMIZATION_READ_ONLY_ADDRESS_BAR ="ReadOnlyAddressBar";
    public static final String HOME_PAGE_CLEARED ="HomePageCleared";

    //internationalization related
    public static final String GSInfoCollectionCategory = "Globalization_Info_Collection";
    public static final String URLCharacterSetGSCollectionEvent = "URL_Character_Set";
    public static final String URLContainsOnlyASCIIChar = "Contains_Only_ASCII_Char";
    public static final String URLContainsUnicodeChar = "Contains_Unicode_Char";

    //Google Analytics cid/user identifier tracker
    public static final int CID_INDEX = 1;
    public static final String CID_ANONYMOUS_VALUE = "Anonymous Company ID";
    public static final String CID_COULD_NOT_COMPUTE = "Could Not Compute";

    /**
     * Stored counters restart from this value after an event is logged, and a missing preference
     * reads as this value.
     */
    private static final int DEFAULT_COUNT = 0;
    /**
     * This is package-visible, not private, so other code in this package can read the threshold.
     */
    static final int DOWN_SAMPLING_COUNT = 10; //log every 10th occurrence of the event.

    /**
     * Map of Events that need to be downsampled.
     * We store the counter(instead of event) in preferences,
     * which get incremented on any new event, & put to zero if event is actually logged.
     */
    private static final Map<String, Integer> sDownsampleEvents = new HashMap<>();

    static {
        // The map value is the per-event threshold, read as "counter" in sendEvent. A smaller
        // value here would log more often for that event alone.
        sDownsampleEvents.put(AnalyticsHelper.EVENT_SEARCH_OR_URL, DOWN_SAMPLING_COUNT);
        sDownsampleEvents.put(AnalyticsHelper.EVENT_APP_LAUNCH, DOWN_SAMPLING_COUNT);
    }

    /**
     * events by importance
     */
    private static final List<String> importantAndFreqeuntEvents = Arrays.asList(EVENT_SEARCH_OR_URL,
            EVENT_ADDRESS_BAR_COPY_URL,
            EVENT_ADDRESS_BAR_PASTE,
            EVENT_ENTER_PRESSED_FROM_ADDRESS_BAR);

    /**
     * Events here are sent only while FeatureFlags.isGAVerboseEventsEnabled() is true. An event in
     * both lists needs both flags on.
     */
    private static final List<String> verboseEvents = Arrays.asList(EVENT_REFRESH,
            EVENT_CANCEL,
            EVENT_EXIT,
            EVENT_AUTO_SUGGESTED_URL_USED,
            EVENT_FORWARD_PRESSED,
            EVENT_BACK_PRESSED);

    /**
     * Sends events to the associated category, key and value.
     *
     * @param category   category
     * @param subEvent   user action
     * @param description description
     * @param context context
     * @return always false, whether the event is ignored or sent to google analytics service.
     */
    public static boolean sendEvent(String category, String subEvent, String description,Context context) {
        if (context == null) {
            return false;
        }
        MobileBrowserApplication app = (MobileBrowserApplication) citrix.android.content.Context.getApplicationContext(context);

        // A null context has already returned. Empty category or subEvent stops here, after the
        // application lookup but before any preference or Firebase work.
        if(TextUtils.isEmpty(category) || TextUtils.isEmpty(subEvent)){
            return false;
        }

        //Google Analytics events logged only managed app mode.
        if (!(MDXProvider.isThisAppWrapped(context) || (MdxWorx.isManaged())) || !app.isGoogleAnalyticsEnabled()) {
            return false;
        }

        //handle event filtering based on feature flags.
        if (importantAndFreqeuntEvents.contains(category) || importantAndFreqeuntEvents.contains(subEvent)) {
            if (!FeatureFlags.isGAImporantAndFrequentEventsEnabled()) {
                return false;
            }
        }

        if (verboseEvents.contains(category) || verboseEvents.contains(subEvent)) {
            if (!FeatureFlags.isGAVerboseEventsEnabled()) {
                return false;
            }
        }

        /**
         * handle downsampling for events like search_or_url, AppLaunch etc. Logic modifies counters persisted in prefs for such
         * events and only lets every n-th occurrence through.
         */
        Integer counter = sDownsampleEvents.get(category);
        // The threshold is looked up by category first, then subEvent, then description, and the
        // first match wins. An event therefore downsamples if any of the three is a key in
        // sDownsampleEvents.
        counter = counter != null ? counter : sDownsampleEvents.get(subEvent);
        counter = counter != null ? counter : sDownsampleEvents.get(description);
        // Downsampling state lives in the app preferences, one counter per key, so the count
        // survives restarts. With a threshold of 10, each call adds one to the stored count. Calls
        // that reach 1 to 9 only store the new count and are dropped. The call that reaches 10
        // resets the count to 0 and is logged, so one occurrence in ten is sent.
        if (counter != null) {
            // Each combination has its own counter. For example, category "URLCategory", subEvent
            // "SearchOrURLEvent" and description "Search" give the key
            // "URLCategory:SearchOrURLEvent:Search". A null description leaves out the trailing
            // ":" part, but an empty description still adds a trailing ":".
            String key = category + ":" + subEvent + ((description != null) ? ":" + description : "");
            int newCount = app.getPrefsInstance().getInt(key, DEFAULT_COUNT) + 1;
            // The 10th call gives newCount 9 + 1 = 10, which is not below 10, so it falls through.
            // The reset and the log then happen on that same call.
            if (newCount < counter) {
                app.getPrefsInstance().edit().putInt(key, newCount).apply();
                return false;
            }
            //reset counter to default if the event is going to be logged.
            app.getPrefsInstance().edit().putInt(key, DEFAULT_COUNT).apply();
        }

        // Every event bundle is created through this method, which is package-visible.
        Bundle bundle = getNewBundle();
        bundle.putString(GA_KEY_SUBEVENT, subEvent);

        // The description parameter is left out for a null or empty description. Downsampling
        // still keys on a null description as shown above.
        if (!TextUtils.isEmpty(description)) {
            bundle.putString(GA_KEY_DESCRIPTION, description);
        }

        //call firebase api
        logEventApi(context,category,bundle);

        // This log line is reached only when the event was actually handed to Firebase.
        Log.d(TAG, "GA Analytics Category : " + category + " subEvent : " + subEvent + " description : " + description);
        return false;
    }

    /**
     * Instantiates new bundle
     *
     * @return Bundle data bundle
     */
    static Bundle getNewBundle() {
        return new Bundle();
    }

    /**
     * Logs an app event with a value.
     *
     * @param category the category of the event
     * @param subEvent the subEvent of the click event
     * @param description the description of the click event
     * @param value the value of the click event
     * @param context application context
     * @return is event logged.
     */
    public static boolean sendEvent(@Nonnull String category, @Nonnull String subEvent, @Nonnull String description, int value, @Nonnull Context context) {
        // Unlike the other overload, this one checks no null or empty arguments and applies no
        // downsampling. Callers must pass non-null values, as the annotations state.
        MobileBrowserApplication app = (MobileBrowserApplication) citrix.android.content.Context.getApplicationContext(context);

        //Google Analytics events logged only managed app mode.
        if (!(MDXProvider.isThisAppWrapped(context) || (MdxWorx.isManaged())) || !app.isGoogleAnalyticsEnabled()) {
            return false;
        }

        if (importantAndFreqeuntEvents.contains(category) || importantAndFreqeuntEvents.contains(subEvent)) {
            if (!FeatureFlags.isGAImporantAndFrequentEventsEnabled()) {
                return false;
            }
        }

        if (verboseEvents.contains(category) || verboseEvents.contains(subEvent)) {
            if (!FeatureFlags.isGAVerboseEventsEnabled()) {
                return false;
            }
        }

        Bundle bundle = getNewBundle();
        bundle.putString(GA_KEY_SUBEVENT, subEvent);
        bundle.putString(GA_KEY_DESCRIPTION, description);
        // The int value is widened and stored as a long under "value". The description is always
        // put, even when it is empty.
        bundle.putLong(GA_KEY_VALUE, value);

        //log event
        return logEventApi(context,category,bundle);
    }

    /***
     * determine the URL sent to WebKit contains Unicode/ASCII characters
     * @param url Url loaded by the WebKit
     * @param context Context of the Activity
     */
    public static void sendUrlGaEvent(String url, Context context)
    {
        if(!TextUtils.isEmpty(url)) {
            // The URL is ASCII only when every character is in \p{ASCII}, i.e. code points 0 to
            // 127. An empty string would match, but empty and null URLs are skipped above, so no
            // event is sent for them. The result goes through sendEvent, so the managed-mode gate
            // applies to it too.
            if (url.matches("\\A\\p{ASCII}*\\z")) {
                AnalyticsHelper.sendEvent(AnalyticsHelper.GSInfoCollectionCategory, AnalyticsHelper.URLCharacterSetGSCollectionEvent,
                        AnalyticsHelper.URLContainsOnlyASCIIChar, context);
            }else
            {
                AnalyticsHelper.sendEvent(AnalyticsHelper.GSInfoCollectionCategory, AnalyticsHelper.URLCharacterSetGSCollectionEvent,
                        AnalyticsHelper.URLContainsUnicodeChar, context);
            }
        }
    }

    /***
     * Sends user property to Firbase service.
     * @param context context
     * @param userPropertyKey user property name
     * @param userPropertyValue user property value; ignored when empty
     */
    public static void sendUserProperty(Context context,String userPropertyKey ,String userPropertyValue)
    {
        MobileBrowserApplication app = (MobileBrowserApplication) citrix.android.content.Context.getApplicationContext(context);
        // An empty or null value is skipped before the managed-mode check, so a property is never
        // cleared through this method.
        if(TextUtils.isEmpty(userPropertyValue)){
            return;
        }
        if (!(MDXProvider.isThisAppWrapped(context) || (MdxWorx.isManaged())) || !app.isGoogleAnalyticsEnabled()) {
            return;
        }

        //log GA user property
        sendUserPropertyAPI(context,userPropertyKey,userPropertyValue);
        Log.d(TAG,"set userproperty for key "+userPropertyKey+" to value "+userPropertyValue);
    }

    /***
     * Method To Toggle GA Logging flag based on managed/wrapped mode.
     * setAnalyticsCollectionEnabled to false for unmanaged mode or when GA is disabled.
     *
     */
    public static void toggleGAEventsFlag(Context context){
        MobileBrowserApplication app = (MobileBrowserApplication) citrix.android.content.Context.getApplicationContext(context);
        //Google Analytics events logged only managed app mode.
        if (!(MDXProvider.isThisAppWrapped(context) || (MdxWorx.isManaged())) || !app.isGoogleAnalyticsEnabled()) {
            toggleGAAnalyticsAPI(context, false);
            Log.d(TAG,"GA event logging is disabled");
        }else {
            toggleGAAnalyticsAPI(context, true);
            Log.d(TAG,"GA event logging toggled true");
        }
    }

    /**
     * Logs GA Starndard Event.
     * @param context Context of the Activity
     * @param event event name
     * @param bundle parameters
     */
    public static boolean logEventApi(Context context,String event,Bundle bundle){
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(event,bundle);
        // Firebase gives no result for logEvent, so true means only that the call was made.
        return true; //return true as we are unable to verify whether logging ahead is disabled or not.
    }

    /**
     * GA Standard user property send to firebase service.
     * @param context context of the activity
     * @param userPropertyKey user property name or key
     * @param userPropertyValue uuser property's value
     * @return always true; Firbase is unable to inform whether anlaytics is disabled or enabled internally.
     */
    public static boolean sendUserPropertyAPI(Context context,String userPropertyKey,String userPropertyValue){
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setUserProperty(userPropertyKey,userPropertyValue);
        return true;
    }

    /**
     * Enables or disables GA analytics collection.
     * @param context Context of the activity
     * @param enable true/false flag of logging GA events.
     * @return always true; Firbase is unable to inform whether anlaytics is disabled or enabled internally.
     */
    public static boolean toggleGAAnalyticsAPI(Context context,boolean enable){
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setAnalyticsCollectionEnabled(enable);
        return true;
    }

    /**
     * Gets Policy value for UI customization.
     * @param policyUiCustomization policy object
     * @return Policy string value.
     */
    public static String getUICustomization(IWorxWebPolicy.UiCustomization policyUiCustomization)
    {
        // Switching on a null enum throws NullPointerException, so callers must pass a non-null
        // policy.
        switch (policyUiCustomization){
            case SHOW_ALL:
                return AnalyticsHelper.UI_CUSTOMIZATION_SHOW_ALL;
            case HIDE_ALL:
                return AnalyticsHelper.UI_CUSTOMIZATION_HIDE_ALL;
            case HIDE_ADDRESS:
                return AnalyticsHelper.UI_CUSTOMIZATION_HIDE_ADDRESS;
            case READ_ONLY_ADDRESS_BAR:
                return AnalyticsHelper.UI_CUSTOMIZATION_READ_ONLY_ADDRESS_BAR;
        }

        //default if no values present.
        return "";
    }

}

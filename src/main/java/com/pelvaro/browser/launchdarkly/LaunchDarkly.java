/*
 * Keeps a process-wide cache of remotely evaluated feature flags, stores them as Feature rows
 * through a content provider, and connects that cache to LaunchDarklyProvider through an inner
 * callback. A lazily created singleton reads user, device and customer identifiers once, at
 * construction. It then gives the provider a callback that supplies keys, cached values, refresh
 * timing and device attributes, and receives fetched flags to filter, save and announce.
 * saveInternal merges each fetched batch with the previous map, marks features that went from
 * enabled to disabled, writes the batch, and returns the map that replaces the static cache under
 * sFeatureMapLock. check later walks that map on the UI thread, alerts the user, and clears the
 * handling flag in storage.
 */
package com.pelvaro.browser.launchdarkly;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvaro.Log;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.PreferencesActivity;
import com.pelvaro.browser.R;
import com.pelvaro.browser.database.Feature;
import com.pelvaro.launchdarkly.LDFeature;
import com.pelvaro.launchdarkly.LDFeaturesEval;
import com.pelvaro.launchdarkly.LaunchDarklyProvider;
import com.pelvaro.mdx.common.MDXDictionary;
import com.pelvaro.mdx.sdk.MDXProvider;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.unleash.UnleashServiceImpl;
import com.pelvaro.util.Util;
import com.pelvaro.worx.sdk.MDXApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LaunchDarkly {

    /**
     * onChange gets the new value of the one feature the listener was registered under;
     * onLaunchDarklyRefreshComplete goes to every registered listener, whatever its feature name.
     */
    public interface LaunchDarklyFeatureChangeListener {
        void onChange(Object value);
        void onLaunchDarklyRefreshComplete(LaunchDarklyProvider.RefreshResult result);
    }

    /**
     * Non-static so that it can read the singleton's preferences, last refresh time and
     * identifiers.
     */
    private class LaunchDarklyCallback implements LaunchDarklyProvider.Callback {

        @Override
        public long getFeatureCacheTimeout() {
            return LAUNCH_DARKLY_FEATURE_REFRESH_TIME;
        }

        @Override
        public HashMap<String, Object> getCachedFeatureValues(Context context) {
            // Reloads every stored feature from the database, replaces the static cache with the
            // result, and flattens it to name-to-value pairs. For example, a stored row named "x"
            // holding true yields {"x": true}. Keys come from getFeatureName(), not from the map
            // key.
            synchronized(sFeatureMapLock) {
                sFeatureMap = Feature.getFeatures(context);
                HashMap<String, Object> retMap = new HashMap<>();
                if (sFeatureMap != null) {
                    for (String featureName : sFeatureMap.keySet()) {
                        Feature feature = sFeatureMap.get(featureName);
                        if (feature != null) {
                            Object featureValue = feature.getFeatureValue();
                            retMap.put(feature.getFeatureName(), featureValue);
                        }
                    }
                }
                return retMap;
            }
        }

        @Override
        public String getMobileKey() {
            return LAUNCH_DARKLY_MOBILE_KEY;
        }

        @Override
        public long getLastFeatureRefreshTime() {
            // Zero means nothing has been set in this process, so the value falls back to the
            // persisted preference, which itself defaults to 0 when it was never written.
            if (mLastFeatureRefreshTime > 0) {
                return mLastFeatureRefreshTime;
            }
            return mPreference.getLong(LAST_FEATURE_UPDATE_TIME, 0);
        }

        @Override
        public void setLastFeatureRefreshTime(long time) {
            // apply() writes the preference asynchronously, and the in-memory copy is updated at
            // once so later reads in this process don't wait on disk.
            mPreference.edit().putLong(LAST_FEATURE_UPDATE_TIME, time).apply();
            mLastFeatureRefreshTime = time;
        }

        @Override
        public void notifyFeatureChange(Context context, String featureName, Object value, boolean forceUpdated) {
            synchronized(mListenerHashMap) {
                // Only listeners registered under exactly this feature name are called, in the
                // order they were added.
                ArrayList<LaunchDarkly.LaunchDarklyFeatureChangeListener> archList = mListenerHashMap.get(featureName);
                if (archList != null) {
                    for (LaunchDarkly.LaunchDarklyFeatureChangeListener listener : archList) {
                        if (listener != null) {
                            listener.onChange(value);
                        }
                    }
                }
            }
        }

        @Override
        public void notifyFeatureRefreshComplete(LaunchDarklyProvider.RefreshResult refreshResult) {
            synchronized (mListenerHashMap) {
                // A listener registered under two names is called twice here, once per list.
                for (String featureName : mListenerHashMap.keySet()) {
                    ArrayList<LaunchDarkly.LaunchDarklyFeatureChangeListener> archLinkedList = mListenerHashMap.get(featureName);
                    if (archLinkedList != null) {
                        for (LaunchDarkly.LaunchDarklyFeatureChangeListener listener : archLinkedList) {
                            if (listener != null) {
                                listener.onLaunchDarklyRefreshComplete(refreshResult);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void saveFeatures(Context context, LDFeaturesEval features) {
            synchronized(sFeatureMapLock) {
                // saveInternal removes entries from the old map while it runs, so holding the lock
                // keeps readers from seeing it half-emptied before the returned map replaces it.
                sFeatureMap = saveInternal(context, features, sFeatureMap);
            }
        }

        @Override
        public String getUniqueKey() {
            // A null or empty device id falls back to DEFAULT_UNIQUE_KEY, so every such device
            // reports the same key.
            if (TextUtils.isEmpty(mMDXUserDictionaryDeviceId)) {
                return DEFAULT_UNIQUE_KEY;
            }
            return mMDXUserDictionaryDeviceId;
        }

        @Override
        public String getUserId() {
            // Stays null unless the app was managed and the user dictionary was found at
            // construction.
            return mMDXUserDictionaryUserId;
        }

        @Override
        public void filterFeatures(Context context, LDFeaturesEval features) {
            // Drops from the evaluated set every feature that LaunchDarklyFeatures does not
            // declare, so later code using the same object sees only known names; a null set is
            // left alone.
            if (features != null) {
                List<LDFeature> featureList = features.getFeatureList();

                // filter other features
                for (LDFeature feature: featureList) {
                    boolean hasFeature = LaunchDarklyFeatures.getInstance().hasFeature(feature.getName());
                    if (!hasFeature) {
                        Log.d(TAG, "Filtering out feature as its not defined in the list, featureName : " + feature.getName());
                        features.remove(feature.getName());
                    }
                }
            }
        }

        @Override
        public boolean hasConnectivity(Context mContext) {
            return Util.isNetworkAvailable(mContext);
        }

        @Override
        public boolean isUnitTestMode() {
            // Fixed at false, so the provider always runs in normal mode here.
            return false;
        }

        @Override
        public void addCustomProperties(Context context, Bundle bundle) {
           // A null bundle is left untouched; otherwise the app version, SDK level and Build
           // device fields are always added.
           if (bundle != null) {
                bundle.putString(TAG_APP_VERSION, "25.3.0-2");
                bundle.putInt(TAG_VERSION_CODE, 29010390);
                bundle.putInt(TAG_VERSION_SDK, Build.VERSION.SDK_INT);
                bundle.putString(TAG_OS_VERSION, Build.VERSION.RELEASE);
                bundle.putString(TAG_DEVICE_MANUFACTURER, Build.MANUFACTURER);
                bundle.putString(TAG_DEVICE_MODEL, Build.MODEL);
                bundle.putString(TAG_DEVICE_BRAND, Build.BRAND);
                bundle.putString(TAG_DEVICE_PRODUCT, Build.PRODUCT);
                bundle.putString(TAG_DEVICE_BOARD, Build.BOARD);

                // TAG_CUSTOMER_ID
                String customerId = mMDXUserDictionaryCustomerId;
                // The customer id key is added only when a non-empty id was read at construction.
                if (!TextUtils.isEmpty(customerId)) {
                    bundle.putString(TAG_CUSTOMER_ID, customerId);
                }

                // TAG_DEPLOYMENT_TYPE
                String appType = null;
                // The deployment type is set only for wrapped or managed apps, and then always to
                // DEPLOYMENT_TYPE_PLAYSTORE; in every other case the key is left out.
                if (MDXProvider.isThisAppWrapped(context) || MdxWorx.isManaged()){
                    appType = DEPLOYMENT_TYPE_PLAYSTORE;
                }
                if (!TextUtils.isEmpty(appType)) {
                    bundle.putString(TAG_DEPLOYMENT_TYPE, appType);
                }
            }
        }
    }

    private static final String TAG = "LaunchDarkly";
    private static final String DEFAULT_UNIQUE_KEY = "SecureWebDefault";
    /**
     * Preference key that holds the last refresh time, in milliseconds, across restarts.
     */
    private static final String LAST_FEATURE_UPDATE_TIME = "lastFeatureUpdateTime";

    public static final String TAG_APP_VERSION = "AppVersion";
    public static final String TAG_VERSION_CODE = "VersionCode";
    public static final String TAG_VERSION_SDK = "API Level";
    public static final String TAG_OS_VERSION = "OS Version";
    public static final String TAG_DEVICE_MANUFACTURER = "Manufacturer";
    public static final String TAG_DEVICE_MODEL = "Model";
    public static final String TAG_DEVICE_BRAND = "Brand";
    public static final String TAG_DEVICE_PRODUCT = "Product";
    public static final String TAG_DEVICE_BOARD = "Board";
    public static final String DEPLOYMENT_TYPE_PLAYSTORE = "Playstore";
    public static final String DEPLOYMENT_TYPE_ENTERPRISE = "Enterprise";
    public static final String TAG_DEPLOYMENT_TYPE = "DeploymentType";
    public static final String TAG_CUSTOMER_ID = "CustomerID";
    public static final String TAG_APP_NAME = "appName";

    /**
     * 1000 * 60 * 15 = 900,000 ms, and 1000 * 60 * 120 = 7,200,000 ms.
     */
    public static final long LAUNCH_DARKLY_FEATURE_REFRESH_TIME_15_MINS = 1000 * 60 * 15; // 15 mins
    public static final long LAUNCH_DARKLY_FEATURE_REFRESH_TIME_2_HRS = 1000 * 60 * 120; // 120 mins

    /**
     * Static and shared by the whole process; it is replaced wholesale on every load or save, and
     * any access goes through sFeatureMapLock.
     */
    private static HashMap<String, Feature> sFeatureMap = new HashMap();
    private static final Object sFeatureMapLock = new Object();

    private LaunchDarklyProvider mLaunchDarklyProvider;
    private SharedPreferences mPreference;
    /**
     * Zero means not yet set in this process; see getLastFeatureRefreshTime.
     */
    private long mLastFeatureRefreshTime = 0;
    private static LaunchDarkly sInstance;

    private String mMDXUserDictionaryUserId;
    private String mMDXUserDictionaryDeviceId;
    private String mMDXUserDictionaryCustomerId;
    /**
     * Returned to the provider as the feature cache timeout: 7,200,000 ms.
     */
    public static final long LAUNCH_DARKLY_FEATURE_REFRESH_TIME = LAUNCH_DARKLY_FEATURE_REFRESH_TIME_2_HRS;

    private static final String LAUNCH_DARKLY_MOBILE_KEY_PRODUCTION = "YOUR_LAUNCHDARKLY_MOBILE_KEY_PRODUCTION";
    private static final String LAUNCH_DARKLY_MOBILE_KEY_MAIN = "YOUR_LAUNCHDARKLY_MOBILE_KEY_MAIN";
    private static final String LAUNCH_DARKLY_MOBILE_KEY_DEV = "YOUR_LAUNCHDARKLY_MOBILE_KEY_DEV";
    /**
     * The key that getMobileKey hands to the provider.
     */
    private static final String LAUNCH_DARKLY_MOBILE_KEY = LAUNCH_DARKLY_MOBILE_KEY_PRODUCTION;

    /**
     * Maps a feature name to its listeners and is guarded by locking on itself. Duplicates are
     * allowed, because adding does not check for an existing entry.
     */
    private static final HashMap<String, ArrayList<LaunchDarklyFeatureChangeListener>> mListenerHashMap = new HashMap<>();

    /**
     * Reset to false when construction starts and set true only once the provider exists, so
     * readers can tell when a usable provider is in place.
     */
    private static boolean sIsLDInitialised = false;

    /**
     * Identifiers come from one of three sources: the MDX user dictionary when the app is managed,
     * generated ids when it is only wrapped, or none at all.
     */
    private LaunchDarkly(Context context) {
        Log.d(TAG, "Creating LaunchDarkly instance");
        sIsLDInitialised = false;
        // In the managed branch all three ids may be set; in the wrapped-only branch the user id
        // stays null.
        if (MDXApplication.isManaged(context)) {
            MDXDictionary dictionary = MDXDictionary.find(context, "MDXUserDictionary");
            if (dictionary != null){
                mMDXUserDictionaryUserId = dictionary.bundle.getString("userId");
                mMDXUserDictionaryDeviceId = dictionary.bundle.getString("deviceId");
                mMDXUserDictionaryCustomerId = dictionary.bundle.getString("customerId");
                Log.d(TAG, "MdxUserDictionary is non empty, UserId : " + mMDXUserDictionaryUserId + ", DeviceId : " + mMDXUserDictionaryDeviceId + ", CustomerId : " + mMDXUserDictionaryCustomerId);
            }
            else {
                Log.d(TAG, "MdxUserDictionary is empty");
            }
        }
        else if (MDXProvider.isThisAppWrapped(context) || MdxWorx.isManaged()) {
            Log.d(TAG, "Fetching LaunchDarkly deviceId and customerId using MDXApplication APIs as the app is wrapped but not managed.");
            mMDXUserDictionaryDeviceId = MDXApplication.getGeneratedDeviceId(context);
            mMDXUserDictionaryCustomerId = MDXApplication.getGeneratedCustomerId(context);
        }
        else {
            Log.d(TAG, "App is not wrapped. Not fetching LaunchDarkly attributes.");
        }

        // Preferences come from the application object rather than the passed context, so the
        // current application must be a MobileBrowserApplication or the cast fails.
        mPreference = ((MobileBrowserApplication) MobileBrowserApplication.getCurrentApplicationContext()).getPrefsInstance();

        LaunchDarklyCallback callback = new LaunchDarklyCallback();

        // Created after mPreference is assigned, since the callback's refresh-time methods read
        // that field.
        mLaunchDarklyProvider = new LaunchDarklyProvider(context, callback);
        sIsLDInitialised = true;
    }

    /**
     * Double-checked locking creates the instance at most once; only the first caller's context is
     * used, and later contexts are ignored.
     */
    public static LaunchDarkly getInstance(Context context) {
        if (sInstance == null) {
            synchronized(LaunchDarkly.class) {
                if (sInstance == null) {
                    sInstance = new LaunchDarkly(context);
                }
            }
        }
        return sInstance;
    }

    public static boolean isLDInitialised() {
        return sIsLDInitialised;
    }

    /**
     * Starts the Unleash refresh on the thread pool and then runs the provider update on the
     * calling thread. The method lock serializes callers, but nothing orders the two refreshes
     * against each other.
     */
    private synchronized void updateFeatures(final Context context, final boolean cached) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.i(TAG, "Updating Unleash features");
                UnleashServiceImpl.getInstance(context).updateFeatures(context, cached);
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        mLaunchDarklyProvider.updateFeatures(context, cached);
    }

    /**
     * Use this method to get all the unleash and launch darkly features which are fetched so far
     */
    public Map<String, Feature> getCachedFeatureMap() {
        // The view wraps whichever map object sFeatureMap holds at this moment. After a save or
        // reload replaces the field, the view still shows the old object, including any entries
        // saveInternal removed from it.
        return Collections.unmodifiableMap(sFeatureMap);
    }

	/**
	 * @param context
     *
     * This method should be called once app starts it will update LaunchDarkly features
     * and then notify any listeners added for these features.
	 */
    public static void init(Context context, boolean cacheParam) {
        // Skipped entirely when Util.isFedRampCustomer is true; otherwise this call may be what
        // creates the singleton.
        if (!Util.isFedRampCustomer(context)) {
            Log.i(TAG, "Updating LaunchDarkly features");
            getInstance(context).updateFeatures(context, cacheParam);
        } else {
            Log.i(TAG, "Launch Darkly init() not executed for fedRAMP customers");
        }
    }

    /**
     * @param activity, Use this method when you are opening an activity, it updates features and then
     * checks on the UI thread whether any feature change needs to be reported to the user.
     */
    public static void initAndCheck(final Activity activity, final boolean cacheParam) {
        if (!Util.isFedRampCustomer(activity)) {
            // The inner Runnable is invoked with run() directly, so the update runs on the pool
            // thread, and only check is posted to the UI thread.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    new Runnable() {
                        public void run() {
                            final LaunchDarkly launchDarkly = LaunchDarkly.getInstance(activity);
                            launchDarkly.updateFeatures(activity, cacheParam);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Skipped while the activity is finishing, so no dialog is
                                    // attached to a closing window.
                                    if (activity != null && !activity.isFinishing()) {
                                        launchDarkly.check(activity);
                                    }
                                }
                            });
                        }
                    }.run();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            Log.i(TAG, "Launch darkly initAndCheck() not executed for fedRAMP customers");
        }
    }

    /**
     * Use this method once any activity is about to be opened. <br/>
     * This method will check if any feature that needs handling has been
     * disabled, and then alert the user about it. User would get a button on the
     * alert to launch the settings page for disabled features.
     * <p>
     * <b>Note:</b> This method should be called from the UI thread of the
     * activity.
     * </p>
     */
    private void check(final Activity fromActivity) {
        // Database updates are collected while the lock is held and applied only after it is
        // released, on a background thread.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        synchronized(sFeatureMapLock) {
            for (String featureName : sFeatureMap.keySet()) {
                Feature feature = sFeatureMap.get(featureName);


                // Each feature still needing handling that LaunchDarklyFeatures knows gets its own
                // dialog. A feature with no entry keeps its flag set and is looked at again on the
                // next check.
                if (feature.requireFeatureChangeHandling()) {
                    final LaunchDarklyFeatures.Features launchDarklyFeature = LaunchDarklyFeatures.getInstance().getFeatures(featureName);
                    if (launchDarklyFeature != null) {
                        // The title is the header string formatted with the feature's display
                        // name; the positive button opens the disabled-feature settings and the
                        // negative one dismisses.
                        Util.showAlertDialog(
                            fromActivity,
                            citrix.android.app.Activity.getString(
                                fromActivity,
                                R.string.launch_darkly_feature_disabled_notification_header,
                                citrix.android.app.Activity.getString(fromActivity, launchDarklyFeature.getDisplayNameResourceId())
                            ),
                            R.string.launch_darkly_feature_disabled_notification,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferencesActivity.actionDisabledFeatureSettings(fromActivity);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            null,
                            citrix.android.app.Activity.getString(fromActivity, R.string.launch_darkly_feature_disabled_notification_details),
                            citrix.android.app.Activity.getString(fromActivity, R.string.launch_darkly_feature_disabled_notification_dismiss)
                        );
                        // Cleared in memory at once, so a later check in this process does not
                        // alert again, even if the database write below fails.
                        feature.setRequireFeatureChangeHandling(false);
                        // Writes the feature's flags column from getFlags(), read after the
                        // handling flag was cleared.
                        ops.add(ContentProviderOperation.newUpdate(feature.getUri()).withValue("flags", Integer.valueOf(feature.getFlags())).build());
                    }
                }
            }
        }
        // With no operations, no task is started.
        if (ops.size() > 0){
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Failures are only logged, so the in-memory flag stays cleared
                                // while the stored row may keep the old flags.
                                ContentResolver contentResolver = citrix.android.content.Context.getContentResolver(MobileBrowserApplication.getCurrentApplicationContext());
                                contentResolver.applyBatch("com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider", ops);
                            }
                            catch (RemoteException exception) {
                                Log.e(TAG, "RemoteException occurred");
                            }
                            catch (OperationApplicationException exception) {
                                Log.e(TAG, "OperationApplicationException occurred");
                            }
                        }
                    }.run();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    /**
     * The list is created on first use; adding the same listener twice means it is notified twice.
     */
    public static void addFeatureChangeCallback(String featureName, LaunchDarklyFeatureChangeListener listener) {
        synchronized(mListenerHashMap) {
            ArrayList<LaunchDarklyFeatureChangeListener> featureChangeListenerLinkedList = mListenerHashMap.get(featureName);
            if (featureChangeListenerLinkedList == null) {
                featureChangeListenerLinkedList = new ArrayList<>();
                mListenerHashMap.put(featureName, featureChangeListenerLinkedList);
            }
            featureChangeListenerLinkedList.add(listener);
        }
    }

    /**
     * ArrayList.remove drops only the first equal entry, and a list left empty is removed so the
     * name no longer appears in the map.
     */
    public static void removeFeatureChangeCallback(String featureName, LaunchDarklyFeatureChangeListener listener) {
        synchronized(mListenerHashMap) {
            ArrayList<LaunchDarklyFeatureChangeListener> featureChangeListenerArchList = mListenerHashMap.get(featureName);
            if (featureChangeListenerArchList != null) {
                featureChangeListenerArchList.remove(listener);
                if (featureChangeListenerArchList.size() == 0) {
                    mListenerHashMap.remove(featureName);
                }
            }
        }
    }

    /**
     * A null features argument returns savedFeatureMap unchanged. Otherwise a new map holding
     * exactly the fetched features is built, and savedFeatureMap is altered: each matched name is
     * removed, so whatever remains at the end is stale and gets deleted from storage. The caller
     * must not rely on the old map's contents afterwards.
     */
    static HashMap<String, Feature> saveInternal(Context context, LDFeaturesEval features, HashMap<String, Feature> savedFeatureMap) {
        if (features != null) {
            List<LDFeature> featureList = features.getFeatureList();
            HashMap<String, Feature> retFeatureMap = new HashMap<>(featureList.size());
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ContentResolver contentResolver = citrix.android.content.Context.getContentResolver(context);
            for (LDFeature ldFeature: featureList) {

                String featureName = ldFeature.getName();
                Feature feature = null;
                // An existing Feature object is reused, so its stored id and flags carry over into
                // the new map.
                if (savedFeatureMap != null && savedFeatureMap.containsKey(featureName)) {
                    feature = savedFeatureMap.get(featureName);

                    Object featureValue = ldFeature.getValue();

                    // Set the UI Feature variable. This is useful if any feature becomes UI
                    // feature, which was not UI feature previously. This will be helpful when
                    // we need to provide UI disabling of LD features.
                    LaunchDarklyFeatures.Features launchDarklyFeature = LaunchDarklyFeatures.getInstance().getFeatures(featureName);
                    // Unknown names map to UNKNOWN so that isUIFeature still gives an answer.
                    if (launchDarklyFeature == null) {
                        launchDarklyFeature = LaunchDarklyFeatures.Features.UNKNOWN;
                    }
                    feature.setFlagUiFeature(launchDarklyFeature.isUIFeature());

                    Object oldFeatureValue = feature.getFeatureValue();
                    // Transitions are tracked only when both the old and new values are Boolean.
                    // For true then false: wasEnabled becomes true, and handling is required only
                    // for a UI feature that canHaveUserInteraction. For any case to true: both
                    // flags reset. For false then false: the earlier flags stay as they were.
                    // Non-Boolean values are simply replaced.
                    if (oldFeatureValue instanceof Boolean && featureValue instanceof Boolean) {
                        boolean boolOldFeatureValue = ((Boolean) oldFeatureValue).booleanValue();
                        boolean boolFeatureValue = ((Boolean) featureValue).booleanValue();
                        if (boolOldFeatureValue && !boolFeatureValue) {
                            Log.i(TAG, "Feature value changed from enabled to disabled, " + featureName);
                            feature.setWasEnabled(true);

                            // If UI feature and Feature can have user interaction like context menu, etc then set requireFeatureChangeHandling to true
                            if (feature.isUIFeature() && LaunchDarklyFeatures.getInstance().canHaveUserInteraction(context, feature.getFeatureName())) {
                                feature.setRequireFeatureChangeHandling(true);
                            } else {
                                feature.setRequireFeatureChangeHandling(false);
                            }

                        } else if (boolFeatureValue) { // Reset requireFeatureChangeHandling to false, if feature is enabled again
                            feature.setWasEnabled(false);
                            feature.setRequireFeatureChangeHandling(false);
                        }
                    }
                    // Stored only after the comparison above, which needs the old value.
                    feature.setFeatureValue(featureValue);
                }  // no saved feature
                else {
                    // New features start with wasEnabled false and no transition check, since
                    // there is no earlier value to compare.
                    feature = new Feature();
                    feature.setFeatureName(featureName);
                    feature.setFeatureValue(ldFeature.getValue());

                    // Set the UI Feature variable. This is useful if any feature becomes UI
                    // feature, which was not UI feature previously. This will be helpful when
                    // we need to provide UI disabling of LD features.
                    LaunchDarklyFeatures.Features launchDarklyFeature = LaunchDarklyFeatures.getInstance().getFeatures(featureName);
                    if (launchDarklyFeature == null) {
                        launchDarklyFeature = LaunchDarklyFeatures.Features.UNKNOWN;
                    }
                    feature.setFlagUiFeature(launchDarklyFeature.isUIFeature());
                    feature.setWasEnabled(false);
                }

                retFeatureMap.put(featureName, feature);
                // Removing the matched name leaves only stale features in the old map for the
                // delete loop below.
                if (savedFeatureMap != null)
                    savedFeatureMap.remove(featureName);
                feature.addSaveOps(ops, true);

            } // for

            // Deletes each stale feature's row by its id under Feature.CONTENT_URI.
            if (savedFeatureMap != null) {
                if (savedFeatureMap.size() > 0) {
                    for (String featureName : savedFeatureMap.keySet()) {
                        Feature feature = savedFeatureMap.get(featureName);
                        if (feature != null) {
                            ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(Feature.CONTENT_URI, feature.getId())).build());
                        }
                    } // for to delete
                }
            }

            ContentProviderResult[] result = null;
            // All saves and deletes go in one batch. On an exception, result stays null and no ids
            // are assigned, but the returned map still becomes the cache.
            try {
                result = contentResolver.applyBatch("com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider", ops);
                Log.d(TAG, "New features saved, count : " + result.length);
            } catch (RemoteException | OperationApplicationException e) {
                Log.e(TAG, "Exception occurred: " + e.getMessage());
            }

            // set the ids in return feature
            if (result != null && retFeatureMap.size() > 0) {
                for (String featureName : retFeatureMap.keySet()) {
                    Feature feature = retFeatureMap.get(featureName);
                    if (feature != null) {
                        // getBackReference is used as an index into the batch results, and
                        // negative or out-of-range offsets leave the id as it was. For example,
                        // offset 3 with 5 results reads result[3].uri, and a URI ending in /42
                        // sets id 42.
                        int offset = feature.getBackReference();
                        if (result.length > offset && offset >= 0) {
                            Uri uri = result[offset].uri;
                            try {
                                feature.setId(Long.valueOf(uri.getLastPathSegment()));
                            }
                            catch (NumberFormatException nfe) {
                                Log.e(TAG, "NumberFormatException while converting to long");
                            }
                        }
                    }
                } // for
            }
            return retFeatureMap;
        } // features != null

        // Reached only when features is null.
        return savedFeatureMap;
    }

    public Object getFeatureValue(String featureName) {
        // sFeatureMap may be replaced or become null while features are being refreshed, so it is read under the lock.
        Object featureValue = null;
        // Returns null before initialization, for an unknown name, or when the map is null.
        if (isLDInitialised()) {
             synchronized(sFeatureMapLock) {
                if (sFeatureMap != null) {
                    Feature feature = sFeatureMap.get(featureName);
                    if (feature != null) {
                        featureValue = feature.getFeatureValue();
                    }
                }
                // This can happen because the constructor sets sIsLDInitialised to true before
                // getInstance assigns sInstance, so a read in that window only logs a warning.
                if (sInstance == null) {
                    Log.w(TAG, "LaunchDarkly has not been initialized while getting feature, key :" + featureName
                            + ", value : " + ((featureValue == null) ? "null" : featureValue));
                }
            }
        }

        return featureValue;
    }
}

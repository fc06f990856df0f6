package com.pelvaro.browser.launchdarkly;

import android.content.Context;

import com.pelvaro.Log;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.unleash.UnleashServiceImpl;
import com.pelvaro.util.Util;

/**
 * Static accessors for boolean feature flags. Each one reads through getBooleanFeatureValue and
 * falls back to its own default when no Boolean is available.
 */
public class FeatureFlags
{
    private static final String TAG = "FeatureFlags";
    private static boolean sIsInTestMode;
    private static boolean sTestModeReturnValue = true;

    public static void setIsInTestMode(boolean isTestMode)
    {
        sIsInTestMode = isTestMode;
    }

    public static void setTestModeReturnValue(boolean returnValue)
    {
        sTestModeReturnValue = returnValue;
    }

    /**
     * Verbose GA events feature flag with default value as false.
     */
    public static boolean isGAVerboseEventsEnabled()
    {
        // Defaults differ by flag: this one and AUTOMATICALLY_OPEN_DOWNLOADED_FILES default to
        // false, the rest to true.
        boolean isEnabled = getBooleanFeatureValue(LaunchDarklyFeatures.Features.GOOGLE_ANALYTICS_VERBOSE_EVENTS,
                false);
        Log.d(TAG, "GA Verbose Events :" + isEnabled);
        return isEnabled;
    }

	/**
	 * FedRamp customers never contact the Unleash service; their flags come from built-in values
	 * instead. allowDebugging is passed straight to the service.
	 */
	public static void updateFeatureFlags(Context context, boolean allowDebugging)
	{
		if (!Util.isFedRampCustomer(context))
		{
			Log.i(TAG, "Updating feature flags.");
			UnleashServiceImpl.getInstance(context).updateFeatures(context, allowDebugging);
		}
		else
		{
			Log.i(TAG, "Not updating features for FedRamp customer.");
		}
	}

    /**
     * Important and frequent GA events feature flag with default value as true.
     */
    public static boolean isGAImporantAndFrequentEventsEnabled()
    {
        boolean isEnabled = getBooleanFeatureValue(LaunchDarklyFeatures.Features.GOOGLE_ANALYTICS_IMPORTANT_AND_FREQUENT_EVENTS,
                true);
        Log.d(TAG, "GA Important and Frequent Events :" + isEnabled);
        return isEnabled;
    }

    /**
     * GA screen events feature flag with default value as true.
     */
    public static boolean isGAScreenEventsEnabled()
    {
        boolean isEnabled = getBooleanFeatureValue(LaunchDarklyFeatures.Features.GOOGLE_ANALYTICS_SCREEN_EVENTS,
                true);
        Log.d(TAG, "GA Screen Events :" + isEnabled);
        return isEnabled;
    }

    /**
     * Location permission workaround feature flag with default value as true.
     */
    public static boolean isLocationPermissionWorkAroundEnabled()
    {
        boolean isEnabled = getBooleanFeatureValue(LaunchDarklyFeatures.Features.LOCATION_PERMISSION_WORKAROUND,
                true);
        Log.d(TAG, "Location Permission workaround enabled :" + isEnabled);
        return isEnabled;
    }

    /**
     * NGS host unreachable feature flag with default value as true.
     */
    public static boolean isNgsHostUnreachableEnabled()
    {
        boolean isFeatureEnabled = getBooleanFeatureValue(LaunchDarklyFeatures.Features.NGS_HOST_UNREACHABLE, true);
        Log.d(TAG, "Ngs host unreachable enabled :" + isFeatureEnabled);
        return isFeatureEnabled;
    }


    /**
     * Web view progress dialog (start tunnel dialog) feature flag with default value as true.
     */
    public static boolean isWebViewProgressDialogEnabled()
    {
        boolean isFeatureEnabled = getBooleanFeatureValue(LaunchDarklyFeatures.Features.START_TUNNEL_DIALOG, true);
        Log.d(TAG, "Web View Progress Dialog enabled :" + isFeatureEnabled);
        return isFeatureEnabled;
    }

    /**
     * Incorrect download file name feature flag with default value as true.
     */
    public static boolean isIncorrectDownloadFileNameEnabled(){
        boolean isFeatureEnabled = getBooleanFeatureValue(LaunchDarklyFeatures.Features.INCORRECT_DOWNLOAD_FILE_NAME, true);
        Log.d(TAG, "incorrect download file name enabled : " + isFeatureEnabled);
        return isFeatureEnabled;
    }

    // FedRamp customers use the feature's built-in value, others the value from Unleash.
    private static boolean getBooleanFeatureValue(LaunchDarklyFeatures.Features feature, boolean defaultValue)
    {
        // Uses the application context, so callers do not have to supply one.
        Context context = MobileBrowserApplication.getCurrentApplicationContext();
        Object featureValue;

        if (Util.isFedRampCustomer(context))
        {
            featureValue = feature.getFedRampFeatureValue();
        }
        else
        {
            UnleashServiceImpl unleashService = UnleashServiceImpl.getInstance(context);
            featureValue = unleashService.getFeatureValue(feature.getKey());
        }

        // Any value that is not a Boolean, including null, yields defaultValue. For example, a
        // String "true" from the service still returns the default.
        if (featureValue instanceof Boolean)
        {
            return (Boolean) featureValue;
        }

        Log.d(TAG, "Feature value is null for " + feature.getKey() + " ,returning default value");
        return defaultValue;
    }

    /**
     * FIDO support feature flag with default value as true
     */
    public static boolean isFidoEnabled()
    {
        boolean isFeatureEnabled = getBooleanFeatureValue(LaunchDarklyFeatures.Features.FIDO_SUPPORT_ENABLED, true);
        Log.d(TAG, "fido enabled : " + isFeatureEnabled);
        return isFeatureEnabled;
    }

    /**
     * File extension mimetype validation feature flag with default value as true.
     */
    public static boolean isFileExtensionMimeTypeCheckEnabled()
    {
        boolean isEnabled = getBooleanFeatureValue(LaunchDarklyFeatures.Features.FILE_EXTENSION_MIME_TYPE_CHECK, true);
        Log.d(TAG, "File Extension Mime Type Check : " + isEnabled);
        return isEnabled;
    }

    /**
     * Blob download feature flag with default value as true.
     */
    public static boolean isBlobDownloadEnabled()
    {
        boolean isEnabled = getBooleanFeatureValue(LaunchDarklyFeatures.Features.BLOB_DOWNLOAD, true);
        Log.d(TAG, "Blob Download : " + isEnabled);
        return isEnabled;
    }

    /**
     * Automatically open downloaded files feature flag with default value as false.
     */
    public static boolean isAutomaticallyOpenDownloadedFiles()
    {
        boolean isEnabled = getBooleanFeatureValue(LaunchDarklyFeatures.Features.AUTOMATICALLY_OPEN_DOWNLOADED_FILES, false);
        Log.d(TAG, "Automatically open downloaded files : " + isEnabled);
        return isEnabled;
    }
}

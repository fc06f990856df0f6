package com.pelvaro.sdk.appcore.securehub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.sdk.analytics.api.AnalyticsHelper;
import com.pelvaro.sdk.analytics.api.AnalyticsProvider;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.dispatch.CallbackDispatcher;
import com.pelvaro.sdk.appcore.dispatch.DeviceIdentifier;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.implementation.MamClientAuthActivity;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Client backed by Secure Hub. Policies, client properties, security group, server type and
 * analytics id are static, so they outlive any one instance and are shared when
 * initializeFromSecureHub replaces the instance. Only appState belongs to an instance.
 */
public class SecureHubMamClient implements IMamClient
{
    private static final Logger logger = Logger.getLogger("SecureHubMamClient");
    private static SecureHubMamClient instance;
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private AppState appState = new AppState();
    private static Policies policies = new Policies();
    public static Map<String, String> clientProperties = new HashMap<>();
    private static String analyticsClientId;
    private static String securityGroup = "";
    private static String serverType = "INVALID";

    /**
     * Matched against upper-case ISO codes. Both EL and GR, and both UK and GB, are listed so
     * either spelling matches.
     */
    private static final List<String> euCountryCodes =
            Arrays.asList("AT", "BE", "BG", "CH", "CY", "CZ", "DE", "DK",
                    "EE", "EL", "GR", "ES", "FI", "FR", "HR", "HU", "IE",
                    "IS", "IT", "LI", "LT", "LU", "LV", "MT", "NL",
                    "NO", "PL", "PT", "RO", "SE", "SI", "SK", "UK", "GB");

    /**
     * Compared by exact, case-sensitive match with TimeZone.getDefault().getID().
     */
    private static final List<String> euTimeZones = Arrays.asList(
            "Europe/Amsterdam", "Europe/Andorra", "Europe/Athens", "Europe/Belfast",
            "Europe/Berlin", "Europe/Bratislava", "Europe/Brussels", "Europe/Bucharest",
            "Europe/Budapest", "Europe/Busingen", "Europe/Copenhagen", "Europe/Dublin",
            "Europe/Gibraltar", "Europe/Helsinki", "Europe/Isle_of_Man", "Europe/Istanbul",
            "Europe/Jersey", "Europe/Lisbon", "Europe/Ljubljana", "Europe/London",
            "Europe/Luxembourg", "Europe/Madrid", "Europe/Malta", "Europe/Mariehamn",
            "Europe/Monaco", "Europe/Oslo", "Europe/Paris", "Europe/Prague",
            "Europe/Riga", "Europe/Rome", "Europe/Sofia", "Europe/Stockholm",
            "Europe/Tallinn", "Europe/Vaduz", "Europe/Vatican", "Europe/Vienna",
            "Europe/Vilnius", "Europe/Warsaw", "Europe/Zagreb", "Europe/Zurich");

    protected SecureHubMamClient()
    {

    }

    /**
     * A missing key or null value gives UNKNOWN. A value of another type stored under "AppState"
     * makes the cast throw ClassCastException.
     */
    protected static AppState.ApplicationState parseApplicationState(Bundle appInfo)
    {
        AppState.ApplicationState state = AppState.ApplicationState.UNKNOWN;

        if (appInfo.containsKey("AppState"))
        {
            MAMAppInfo.AppState stateValue = (MAMAppInfo.AppState)appInfo.getSerializable("AppState");
            if (stateValue != null)
            {
                switch (stateValue)
                {
                    case Enable:
                        state = AppState.ApplicationState.ENABLED;
                        break;
                    // Both kinds of disabling map to the same DISABLED state.
                    case Disabled:
                    case ServicesDisabled:
                        state = AppState.ApplicationState.DISABLED;
                        break;
                    case NotFound:
                        state = AppState.ApplicationState.NOT_FOUND;
                        break;
                    default:
                        state = AppState.ApplicationState.UNKNOWN;
                        break;
                }
            }
        }

        return state;
    }

    /**
     * A missing key or null value gives MissingSubscription, which still counts as managing in
     * isManaging.
     */
    protected static AppState.AppSubscriptionState parseSubscriptionState(Bundle appInfo)
    {
        AppState.AppSubscriptionState state = AppState.AppSubscriptionState.MissingSubscription;

        if (appInfo.containsKey("SubscriptionState"))
        {
            MAMAppInfo.SubscriptionState stateValue = (MAMAppInfo.SubscriptionState)appInfo.getSerializable("SubscriptionState");
            if (stateValue != null)
            {
                switch (stateValue)
                {
                    case AVAILABLE:
                        state = AppState.AppSubscriptionState.notSubscribed;
                        break;
                    case SUBSCRIBED:
                        state = AppState.AppSubscriptionState.subscribed;
                        break;
                    // Every other value maps to denied, which makes isManaging return false.
                    default:
                        state = AppState.AppSubscriptionState.denied;
                        break;
                }
            }
        }

        return state;
    }

    /**
     * appInfo must not be null. Values are read with getString, so a non-string entry is stored as
     * null. Returns whether the bundle carried a ClientProperties bundle at all.
     */
    protected static boolean loadClientProperties(Bundle appInfo)
    {
        boolean boolAppInfoClientProperties = false;
        Bundle appInfoClientProperties = appInfo.getBundle("ClientProperties");

        if (appInfoClientProperties != null)
        {
            boolAppInfoClientProperties = true;
            Map<String, String> newClientProperties = new HashMap<>();
            for (String key : appInfoClientProperties.keySet())
            {
                newClientProperties.put(key, appInfoClientProperties.getString(key));
            }
            // The map is replaced, not cleared and refilled, so a caller holding the previous map
            // keeps a complete set of old values. When the bundle has no ClientProperties, the
            // previous map stays in place.
            clientProperties = newClientProperties;
        }
        return boolAppInfoClientProperties;
    }

    /**
     * Ids longer than 36 characters are cut to their first 36, so a 40-character id loses its last
     * 4. Null and shorter ids pass through unchanged.
     */
    public static String truncateClientId(String original)
    {
        String truncated = original;
        if (original != null && original.length() > 36 )
        {
            truncated = original.substring(0, 36);
        }
        return truncated;
    }

    /**
     * Merges an AppInfo bundle into this object and the shared static state. A null bundle changes
     * nothing.
     */
    public synchronized void updateFromBundle(Bundle data)
    {
        if (null == data)
        {
            return;
        }

        if (!loadClientProperties(data))
        {
            logger.warning("Did not obtain clientProperties from initial AppInfo Bundle");
        }

        // Bundle.getString with a default returns that default when the key is absent or mapped to
        // null, so the id from an earlier bundle survives. serverType below follows the same rule
        // and starts as "INVALID".
        analyticsClientId = data.getString("analyticsClientId", analyticsClientId);

        // Both states are always overwritten. A bundle without AppState or SubscriptionState
        // resets them to UNKNOWN and MissingSubscription.
        appState.setApplicationState(parseApplicationState(data));
        appState.setAppSubscriptionState(parseSubscriptionState(data));

        // The resource id is only replaced when present. syncState uses it to look the app up
        // again.
        if (data.containsKey("appResourceId"))
        {
            appState.setAppResourceId(data.getString("appResourceId"));
        }

        // Policies returned from SecureHub
        String policiesText = data.getString("Policies");
        // With missing or empty policy text, the previous policies and security group stay in
        // effect.
        if (policiesText != null && policiesText.length() != 0)
        {
            // A fresh Policies object is built rather than reparsing into the old one, so policies
            // missing from the new text disappear. A caller that kept the old object from
            // getPolicies keeps the old values.
            Policies newPolicies = new Policies();
            newPolicies.parse(policiesText);
            synchronized (SecureHubMamClient.class)
            {
                policies = newPolicies;
            }

            String securityGroupValue = newPolicies.getPolicyValue("SecurityGroup");
            // SecurityGroup keeps its previous value when the new policies lack it. Every
            // dictionary call reads it at call time, so changing it redirects later vault calls.
            if (securityGroupValue != null)
            {
                securityGroup = securityGroupValue;
            }
        }
        else
        {
            logger.warning("Got AppInfo Bundle from SecureHub but no policies!");
        }

        // ServerType returned from SecureHub
        serverType = data.getString("ServerType", serverType);
    }

    private static String getUserCountry()
    {
        String country = "";
        Locale locale = Locale.getDefault();

        // A GB locale yields "", so such a user is only matched by network, SIM or time zone.
        if (!locale.getCountry().equalsIgnoreCase("GB"))
        {
            country = locale.getCountry();
        }
        else
        {
            logger.debug1("Skipping GB.");
        }

        return country;
    }

    private static String getNetworkCountry(TelephonyManager telephonyManager)
    {
        String country = "";

        // The network country is only read on GSM phones. Other phone types always give "".
        if (TelephonyManager.PHONE_TYPE_GSM == telephonyManager.getPhoneType())
        {
            country = telephonyManager.getNetworkCountryIso();
            if (TextUtils.isEmpty(country))
            {
                logger.debug1("Could not get user country by network.");
                country = "";
            }
        }
        else
        {
            logger.debug1("Could not get user country by network.");
        }

        return country;
    }
    /**
     * A null or empty SIM country becomes "", so callers can upper-case it safely.
     */
    private static String getSimCountry(TelephonyManager telephonyManager)
    {
        String country = telephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(country))
        {
            logger.debug1("Could not get user country by Sim.");
            country = "";
        }
        return country;
    }

    private static String getTimeZoneId()
    {
        String timeZoneID = TimeZone.getDefault().getID();

        return timeZoneID;
    }

    protected static void initializeAnalytics(Context context, String clientId)
    {
        logger.enter("initializeAnalytics");

        // The EU check takes precedence over DISABLE_GA. When either holds, neither Google
        // Analytics nor AnalyticsHelper is set up.
        if (isUserInEu(context))
        {
            logger.info("Google Analytics is disabled by user in EU.");
        }
        else if (isGoogleAnalyticsDisabled())
        {
            logger.info("Google Analytics is disabled by client property: DISABLE_GA");
        }
        else
        {
            // The full id is logged before truncation.
            logger.info("Initializing Google Analytics with clientId=" + clientId);
            clientId = truncateClientId(clientId);
            GoogleAnalyticsAPI.initialize(context, clientId);
            AnalyticsHelper.setClientId(clientId);
            AnalyticsHelper.setInstance(context, AnalyticsProvider.GOOGLE_ANALYTICS);
        }
        logger.exit("initializeAnalytics");
    }

    protected static boolean isGoogleAnalyticsDisabled()
    {
        boolean isDisabled = false;
        if (clientProperties != null && clientProperties.containsKey("DISABLE_GA"))
        {
            String isDisabledProperty = clientProperties.get("DISABLE_GA");

            if (isDisabledProperty != null)
            {
                isDisabledProperty = isDisabledProperty.trim();
                // Only "true" in any letter case disables analytics, after trimming, so " TRUE "
                // counts. "yes" or "1" leaves analytics enabled.
                isDisabled = Boolean.parseBoolean(isDisabledProperty);
            }
        }

        return isDisabled;
    }

    /**
     * Checks network and SIM country first, then falls back to the locale country or the default
     * time zone. Any single match counts as EU.
     */
    public static boolean isUserInEu(Context context)
    {
        boolean isEu = false;
        TelephonyManager telephonyManager =
                (TelephonyManager)citrix.android.content.Context.getSystemService(
                        citrix.android.content.Context.getApplicationContext(context), Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            logger.debug1("Could get TelephonyManager by context");

            // The phone reports lower-case ISO codes, while the list holds upper case. Both
            // helpers return "" rather than null, so toUpperCase cannot fail here, and "" never
            // matches.
            String networkCountry = getNetworkCountry(telephonyManager).toUpperCase();
            String simCountry = getSimCountry(telephonyManager).toUpperCase();

            isEu = euCountryCodes.contains(networkCountry) || euCountryCodes.contains(simCountry);
        }

        // Sim and Network could not be read, or belong to Non-EU Country.
        if (!isEu)
        {
            String userCountry = getUserCountry().toUpperCase();
            isEu = euCountryCodes.contains(userCountry) || euTimeZones.contains(getTimeZoneId());
        }

        logger.info("isUserInEU: " + isEu);
        return isEu;
    }

    /**
     * Queries Secure Hub with the given query.
     */
    public static Cursor queryCursor(Context context, String query)
    {
        return SecureHubBridge.query(context, query);
    }

    /**
     * Checks SDK supported.
     */
    public static boolean isSupported(Context context)
    {
        return true;
    }

    /**
     * Checks SDK supported.
     */
    public static boolean isEnabledFor(Context context, boolean isWebApp)
    {
        return true;
    }

    /**
     * Checks MAM features restricted.
     */
    public static boolean isRestricted(Context context, boolean isWrap, boolean isSdk)
    {
        return false;
    }

    /**
     * Returns if SSL Pinning Required
     */
    public static Cursor queryPinningRequired(Context context)
    {
        // Each provider query passes this app's package name under "pkgName".
        Map<String, String> params = new HashMap<>();
        params.put("pkgName", citrix.android.content.Context.getPackageName(context));
        return SecureHubBridge.queryProvider(context, "isPinningRequired", params, null);
    }

    /**
     * Returns the pinned public keys for the given pinning version
     */
    public static Cursor queryPinnedPublicKeys(Context context, String certPinningVersion)
    {
        Map<String, String> params = new HashMap<>();
        params.put("pkgName", citrix.android.content.Context.getPackageName(context));
        params.put("certPinningVersion", certPinningVersion);

        return SecureHubBridge.queryProvider(context, "getPinnedPublicKeys", params, null);
    }

    /**
     * Queries the MDM policies XML from Secure Hub
     */
    public static Cursor queryMdmPoliciesXml(Context context)
    {
        Map<String, String> params = new HashMap<>();
        params.put("pkgName", citrix.android.content.Context.getPackageName(context));
        return SecureHubBridge.queryProvider(context, "mdmPoliciesXML", params, null);
    }

    /**
     * Queries the UE vault status from Secure Hub
     */
    public static Cursor queryUeVaultStatus(Context context)
    {
        Map<String, String> params = new HashMap<>();
        params.put("pkgName", citrix.android.content.Context.getPackageName(context));
        return SecureHubBridge.queryProvider(context, "ueVaultStatus", params, null);
    }

    /**
     * Queries the account info from Secure Hub
     */
    public static Cursor queryAccountInfo(Context context)
    {
        Map<String, String> params = new HashMap<>();
        params.put("pkgName", citrix.android.content.Context.getPackageName(context));
        return SecureHubBridge.queryProvider(context, "accountInfo", params, null);
    }

    /**
     * Returns whether Secure Hub has an active session
     */
    public static boolean hasActiveSession()
    {
        return SecureHubBridge.hasActiveSession();
    }

    /**
     * Starts ShareFile Connector Activity for result
     */

    public static boolean startShareFileConnectorActivity(Activity activity, int requestCode)
    {
        boolean startSuccess = true;
        Intent connectorIntent = citrix.android.content.Intent.createObject();
        citrix.android.content.Intent.setClassName(connectorIntent, AppUtils.getSHPackageName(), AppUtils.getSHAuthActivityClassName());
        citrix.android.content.Intent.putExtra(connectorIntent, "GetShareFileConnector", true);

        if (activity != null)
        {
            citrix.android.app.Activity.startActivityForResult(activity, connectorIntent, requestCode);
        }

        return startSuccess;
    }

    /**
     * Return ShareFile Connector bundle.
     */

    public static Bundle getShareFileConnectorBackground(Context context)
    {
        logger.enter("getShareFileConnectorBackground");
        Bundle result = SecureHubBridge.getShareFileConnector(context);
        logger.exit("getShareFileConnectorBackground", result);
        return result;
    }

    /**
     * Launches the given intent through Secure Hub
     */
    public static void launchActivity(Activity activity, Intent intent)
    {
        SecureHubBridge.launchActivity(activity, intent);
    }

    /**
     * Creates the singleton once. If the AppInfo query fails, the instance is still kept with
     * default state and later calls do not retry.
     */
    public static synchronized IMamClient getOrCreateInstance(android.content.Context context)
    {
        if (null == instance)
        {
            instance = new SecureHubMamClient();
            Bundle result = SecureHubBridge.getAppInfo(context, false, citrix.android.content.Context.getPackageName(context));
            if (null != result)
            {
                instance.applyAppInfo(context, result);
            }
            else
            {
                logger.error("Failed to get AppInfo Bundle from SecureHub for " + citrix.android.content.Context.getPackageName(context));
            }
        }

        return instance;
    }

    /**
     * Builds a new instance on every call, but only when Secure Hub is installed and returns
     * non-empty policies. Otherwise the existing instance is returned unchanged, which may be
     * null.
     */
    public static synchronized IMamClient initializeFromSecureHub(android.content.Context context)
    {
        if (AppUtils.isSHInstalled(context))
        {
            logger.debug1("SecureHub found.");
            Bundle result = getAppInfoBundle(context);

            if (null != result)
            {
                String policies = result.getString("Policies", "");
                if(!TextUtils.isEmpty(policies))
                {
                    instance = new SecureHubMamClient();
                    instance.applyAppInfo(context, result);
                }
                else
                {
                    logger.error("Failed to get Policies from SecureHub for " + citrix.android.content.Context.getPackageName(context));
                }
            }
            else
            {
                logger.error("Failed to get AppInfo Bundle from SecureHub for " + citrix.android.content.Context.getPackageName(context));
            }
        }
        else
        {
            logger.debug1("SecureHub not found.");
        }

        return instance;
    }

    public static Bundle getAppInfoBundle(Context context)
    {
        return SecureHubBridge.getAppInfo(context, false, citrix.android.content.Context.getPackageName(context));
    }

    public static synchronized SecureHubMamClient getInstance()
    {
        return instance;
    }

    public static synchronized Policies getPolicies()
    {
        return policies;
    }

    public static synchronized String getServerType()
    {
        return serverType;
    }

    protected void applyAppInfo(android.content.Context context, Bundle result)
    {
        updateFromBundle(result);
        // Only an id carried in this bundle starts analytics. An id kept from an earlier bundle in
        // the static field does not.
        String analyticsClientId = result.getString("analyticsClientId");

        if (analyticsClientId != null && analyticsClientId.length() > 0)
        {
            initializeAnalytics(context, analyticsClientId);
        }

        ConfigAPI.getInstance().putPolicies(context, policies);
    }

    //*******************************
    // Implementation of IMamClient
    //*******************************

    @Override
    public MamState.MAMClientType getClientType()
    {
        return MamState.MAMClientType.SECURE_HUB;
    }

    static Object reservedLock = null;
    static Object reservedMonitor = null;

    /**
     * Enrollment is not supported; always reports failure.
     *
     * @param handler     The handler provided by the listener or null to receive results on the calling thread
     */
    @Override
    public void enroll(Context context, Handler handler,
                       String profileData, MamSdkCallback listener)
    {
        MamSdkResults mamSdkResults = new MamSdkResults();
        mamSdkResults.mamSdkException =
                new MamSdkException("MAM Enrollment not supported, must enroll through SecureHub");
        CallbackDispatcher.dispatch(handler, listener, mamSdkResults);
    }

    /**
     * Unenrollment is not supported; always reports failure through the callback.
     *
     * @param handler The handler to post the result on, or null to receive results on the calling thread
     */
    @Override
    public void unenroll(Context context, Handler handler, MamSdkCallback mamSdkCallback)
    {
        // With no handler, the failure is delivered synchronously on the calling thread. Otherwise
        // it is posted to the handler's thread.
        if (handler == null)
        {
            MamSdkResults mamSdkResults = new MamSdkResults();
            mamSdkResults.mamSdkException =
                    new MamSdkException("MAM UnEnrollment not supported, must unenroll through SecureHub");
            mamSdkCallback.onFailure(mamSdkResults);
        }
        else
        {
            handler.post(() ->
            {
                MamSdkResults mamSdkResults = new MamSdkResults();
                mamSdkResults.mamSdkException =
                        new MamSdkException("MAM UnEnrollment not supported, must unenroll through SecureHub");
                mamSdkCallback.onFailure(mamSdkResults);
            });
        }
    }

    /**
     * Authenticate to the gateway by launching the auth activity in SecureHub.
     * @param context The context of the application
     * @param callback The listener to receive the result of the authentication.
     * @return Always null; the result arrives through the callback.
     */
    @Override
    public MamSdkResults authenticateToGateway(Context context, MamSdkCallback callback)
    {
        Messenger messenger = new Messenger(new AuthResultHandler(callback));
        // If the activity cannot be started, the callback fails synchronously before this returns
        // null. Otherwise the result arrives later through AuthResultHandler.
        if (!MamClientAuthActivity.startAuthActivity(context, messenger, false, false, false, false))
        {
            notifyAuthActivityFailure(callback);
        }
        return null;
    }

    private static void notifyAuthActivityFailure(MamSdkCallback callback)
    {
        MamSdkResults results = new MamSdkResults();
        results.mamSdkException = new MamSdkException("Failed to start auth Activity, app is in background");
        callback.onFailure(results);
    }

    /**
     * Refresh (re-authenticate) to the gateway by launching the auth activity in SecureHub.
     *
     * @param context  The application context
     * @param callback The listener to receive the result of the authentication.
     */
    @Override
    public void refreshResources(Context context, MamSdkCallback callback) throws MamSdkException
    {
        Messenger messenger = new Messenger(new AuthResultHandler(callback));
        // Same launch as authenticateToGateway except that the first flag is set.
        if (!MamClientAuthActivity.startAuthActivity(context, messenger, true, false, false, false))
        {
            notifyAuthActivityFailure(callback);
        }
    }

    /**
     * Refresh policies from Secure Hub by launching an activity there
     *
     * @param context  The application context
     * @param callback The listener to receive the result of the call.
     */
    @Override
    public void refreshPolicies(Context context, MamSdkCallback callback) throws MamSdkException
    {
        Messenger messenger = new Messenger(new AuthResultHandler(callback));
        // Same launch except that the second flag is set.
        if (!MamClientAuthActivity.startAuthActivity(context, messenger, false, true, false, false))
        {
            notifyAuthActivityFailure(callback);
        }
    }

    /**
     * Refresh device state from Secure Hub by launching an activity there
     *
     * @param context  The application context
     * @param callback The listener to receive the result of the call.
     */
    @Override
    public void refreshDeviceState(Context context, MamSdkCallback callback)
    {
        Messenger messenger = new Messenger(new AuthResultHandler(callback));
        // Same launch except that the third flag is set.
        if (!MamClientAuthActivity.startAuthActivity(context, messenger, false, false, true, false))
        {
            notifyAuthActivityFailure(callback);
        }
    }

    /**
     * Login by launching the auth activity in Secure Hub.
     * @param context The application context
     * @param resultsHandler The messenger to receive authentication updates.
     */
    @Override
    public void login(Context context, Messenger resultsHandler) throws MamSdkException
    {
        // There is no callback here. A failed start is only logged, and the messenger receives
        // nothing.
        if (!MamClientAuthActivity.startAuthActivity(context, resultsHandler, false, true, false, false))
        {
            logger.critical("Failed to login, app is in background");
        }
    }

    /**
     * Get the MAM user name
     *
     * @param context The application context
     */
    @Override
    public String getUserName(Context context)
    {
        return SecureHubBridge.getUserName(context);
    }

    /**
     * Does nothing for Secure Hub.
     */
    @Override
    public void saveTunnelConfiguration(Context context, TunnelConfiguration tunnelConfiguration)
    {
    }

    /**
     * Returns the stored tunnel configuration, refreshing it when it is not valid.
     *
     * @param context The application context
     */
    @Override
    public TunnelConfiguration getTunnelConfiguration(Context context) throws MamSdkException
    {
        VpnTunnelConfiguration config = VpnTunnelConfiguration.getInstance(context);
        // The VPN mode is reapplied from the current client properties on every call, because
        // refreshClientProperties can change them. An invalid stored config triggers a refresh.
        config.setVpnSdkMode(config.getVpnSdkModeFromProperties(getClientProperties()));
        return !config.isValid() ? refreshTunnelConfiguration(context) : config;
    }

    @Override
    public VpnTunnelConfiguration loadTunnelConfiguration(Context context)
    {
        VpnTunnelConfiguration config = VpnTunnelConfiguration.getInstance(context);
        config.setVpnSdkMode(config.getVpnSdkModeFromProperties(getClientProperties()));
        return VpnTunnelConfiguration.getInstance(context);
    }

    /**
     * Call into Secure Hub to update proxy configs.
     *
     * @param context The application context
     */
    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context)
    {
        VpnTunnelConfiguration config = VpnTunnelConfiguration.getInstance(context);
        config.refreshTunnelConfiguration(context);
        // The mode is set after the refresh, so the returned object carries the mode from the
        // current client properties.
        config.setVpnSdkMode(config.getVpnSdkModeFromProperties(getClientProperties()));
        return config;
    }


    @Override
    public void refreshClientProperties(Context context, MamSdkCallback callback)
    {
        // Runs on the single-thread executor, so reloads are serialized and the callback fires on
        // that background thread, not on the caller's. Only client properties are reloaded;
        // policies and app state are untouched.
        executor.execute(() -> {
            MamSdkResults results = new MamSdkResults();
            Bundle appInfo = getAppInfoBundle(context);
            if (appInfo == null || !loadClientProperties(appInfo))
            {
                results.mamSdkException = new MamSdkException("Failed to obtain client properties from AppInfo Bundle");
                callback.onFailure(results);
            }
            else
            {
                callback.onSuccess(results);
            }
        });
    }

    /**
     * Translates a URL through Secure Hub
     *
     * @param context The application context
     */
    @Override
    public Bundle getTranslatedUrl(Context context, String urlToTranslate, boolean userLogin, boolean update)
    {
        Bundle result = SecureHubBridge.getTranslatedUrl(context, urlToTranslate, userLogin, update);
        return result;
    }

    /**
     * Requests a broker STA from Secure Hub.
     *
     * @param context  The application context
     * @param callback The listener to receive the result of the call.
     */
    @Override
    public void refreshSTATicket(Context context, MamSdkCallback callback)
    {
        // Calls Secure Hub on the calling thread. A null or empty ticket reports failure, with the
        // empty value still in staTicket.
        MamSdkResults results = new MamSdkResults();
        results.staTicket = SecureHubBridge.getSTATicket(context);
        if (TextUtils.isEmpty(results.staTicket))
        {
            callback.onFailure(results);
        }
        else
        {
            callback.onSuccess(results);
        }
    }

    /**
     * Launches the Citrix Auth Activity to retrieve a broker STA.
     *
     * @param activity    The activity that will receive the result of the call.
     * @param requestCode The request code representing the action.
     * @return Always true.
     */
    @Override
    public boolean startSTATicketActivityForResult(Activity activity, int requestCode)
    {
        Intent intent = citrix.android.content.Intent.createObject();
        citrix.android.content.Intent.setClassName(intent, AppUtils.getSHPackageName(), AppUtils.getSHAuthActivityClassName());
        citrix.android.content.Intent.putExtra(intent, "GetSTATicket", true);
        // activity must not be null here.
        citrix.android.app.Activity.startActivityForResult(activity, intent, requestCode);
        return true;
    }

    /**
     * Returns the current list of client properties. Returns an empty map if client properties have not been loaded yet.
     */
    @Override
    public Map<String, String> getClientProperties()
    {
        return clientProperties;
    }

    /**
     * Gets a list of all AG Full Qualified Host Names
     *
     * @param context The application context
     */
    @Override
    public List<String> getAGFQDNList(Context context)
    {
        return SecureHubBridge.getAGFQDNList(context);
    }

    /**
     * Implementation of IMdxDictionary class
     */

    static IMdxDictionary dictionaryApi = new IMdxDictionary()
    {
        /**
         * Saves a dictionary in the Data Vault.
         *
         * @param context    The application context
         * @param dictionary The dictionary data
         * @return Response Boolean value for the API success.
         */
        @Override
        public boolean saveDictionary(Context context, Object dictionary)
        {
            return DictionaryStore.saveDictionary(context, dictionary, securityGroup);
        }

        /**
         * Updates a dictionary in the Data Vault.
         *
         * @param context          The application context
         * @param dictionaryReqDef The request definition object to be updated
         * @return Response Boolean value for the API success.
         */
        @Override
        public boolean editDictionary(Context context, Object dictionaryReqDef)
        {
            return DictionaryStore.editDictionary(context, dictionaryReqDef, securityGroup);
        }

        /**
         * API to get Dictionary from data vault.
         *
         * @param context        - The application context
         * @param dictionaryName - The definition name of the dictionary
         * @return - The stored dictionary
         */
        @Override
        public Object readDictionary(Context context, String dictionaryName)
        {
            return DictionaryStore.readDictionary(context, dictionaryName, securityGroup);
        }

        /**
         * API to delete Dictionary.
         *
         * @param context        - The application context
         * @param dictionaryName - The definition name of the dictionary
         * @return - Boolean value for the API success.
         */
        @Override
        public boolean deleteDictionary(Context context, String dictionaryName)
        {
            return DictionaryStore.deleteDictionary(context, dictionaryName, securityGroup);
        }

        /**
         * API to Add Listener for notifications.
         *
         * @param context        - The application context
         * @param dictionaryName - The definition name of the dictionary
         * @param messenger      - messenger to deliver
         * @return - Returns true if Listener was added
         */
        @Override
        public boolean startNotifyDictionary(Context context, String dictionaryName, Messenger messenger)
        {
            return DictionaryStore.startNotifyDictionary(context, null, dictionaryName, securityGroup, messenger);
        }

        /**
         * API to remove Listener for notifications.
         *
         * @param context        - The application context
         * @param dictionaryName - The definition name of the dictionary
         * @return - true if listener was removed
         */
        @Override
        public boolean stopNotifyDictionary(Context context, String dictionaryName)
        {
            return DictionaryStore.stopNotifyDictionary(context, null, dictionaryName, securityGroup);
        }
    };

    /**
     * Returns IMdxDictionary implementaion to save/edit/delete data vault dictionaries
     *
     * @return - Dictionary APIs implementation
     */
    @Override
    public IMdxDictionary getDictionaryAPIs()
    {
        return dictionaryApi;
    }

    /**
     * Get feature flags identity bundle
     *
     * @param context - The application context
     * @return - The stored identity bundle, or a newly created one if none is stored
     */
    @Override
    public Bundle getFeatureFlagsIdentityBundle(Context context)
    {
        // Falls back to a newly created identity bundle when the vault has none.
        Bundle bundle = DictionaryStore.getDictionaryBundle(context, "MDXUserDictionary", securityGroup);

        if (bundle != null)
        {
            return bundle;
        }
        else
        {
            return DeviceIdentifier.createIdentityBundle(context);
        }
    }

    @Override
    public boolean isManaging()
    {
        // True for every subscription state except denied.
        return appState.getAppSubscriptionState() != AppState.AppSubscriptionState.denied;
    }

    @Override
    public String authEventFilter(String eventName)
    {
        return eventName;
    }


    @Override
    public Bundle getCert(android.content.Context context, boolean allAppData)
    {
        return SecureHubBridge.getCert(context, allAppData);
    }

    @Override
    public Bundle revokeCert(android.content.Context context, boolean allAppData, String action)
    {
        return SecureHubBridge.revokeCert(context, allAppData, action);
    }

    @Override
    public boolean syncState(android.content.Context context)
    {
        // Looks the app up by the resource id kept from the last bundle rather than by package
        // name. The result updates the current singleton returned by getInstance. Returns false
        // when Secure Hub gives no bundle, leaving state unchanged.
        String resourceId = appState.getAppResourceId();
        Bundle result = SecureHubBridge.getAppInfo(context, false, resourceId);
        if (null != result)
        {
            getInstance().updateFromBundle(result);
            return true;
        }
        return false;
    }
}

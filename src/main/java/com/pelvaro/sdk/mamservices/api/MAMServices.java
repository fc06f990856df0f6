package com.pelvaro.sdk.mamservices.api;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.MAMServicesInstances;
import com.pelvaro.sdk.mamservices.implementation.services.account.AccountsDocParser;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;
import com.pelvaro.sdk.mamservices.model.NetworkServicesClient;

import java.io.InputStream;
import java.net.URL;

import okhttp3.OkHttpClient;

/**
 * Main interface for all interactions with all back ends,
 * including enrollment, discovery, policies, STA tickets,
 * ShareFile connectors and permissions, and commands.
 */
public interface MAMServices
{
    /**
     * Mamclient-platform name.
     */
    static final String MAM_CLIENT_NAME = "MAMServices";

    /**
     * Current version of the MAMServices library.
     */
    static String getVersionInfo()
    {
        // Fixed release string reported by the library itself.
        return "Release_25.1.0-2 (release)";
    }

    /**
     * Provides access to the MAMServices instance for the given context.
     * @param context application context
     * @param fqdn the FQDN of the server
     * @return  MAMServices instance
     * @throws  MAMServicesException if MAM Services cannot be instantiated for provided context
     */
    static MAMServices getInstance(Context context, String fqdn) throws MAMServicesException
    {
        // All instance handling is delegated to MAMServicesInstances; this interface keeps no
        // state of its own.
        return MAMServicesInstances.getInstance(context, fqdn);
    }

    /**
     * Setup new instance to be seen as global for non-creational entities
     * @param instance custom instance
     */
    static void setInstance(MAMServices instance)
    {
        // Replaces the instance that MAMServicesInstances hands to code that does not create one
        // itself.
        MAMServicesInstances.setInstance(instance);
    }

    /**
     * Discard MAMServices instance associated with context.
     * MAMServices needs to be taken again with getInstance() method.
     */
    static void discardInstance(Context context)
    {
        // After this, getInstance must be called again before the services are used for that
        // context.
        MAMServicesInstances.discardInstance(context);
    }

    /**
     * Parses an accounts document from a stream the caller already holds. Any exception from the
     * parser is swallowed and reported as null, so callers must treat null as "could not parse".
     * The stream is not closed here; closing it stays with the caller.
     */
    static AccountsDoc getAccountsDoc(InputStream accountDocInputSteam)
    {
        AccountsDoc accountsDoc = null;
        try{
            accountsDoc = AccountsDocParser.parse(accountDocInputSteam);
        }
        catch (Exception e){
            accountsDoc = null;
        }
        return accountsDoc;
    }

    boolean waitForAsyncAvailability(long timeout);


    /**
     * Is invoked by client app in order to indicate resume of the application.
     * @return true if data has been pushed, false otherwise
     */
    boolean pushState(Context context);

    /**
     * Synchronizes the state.
     * @return true if data has been pulled and committed, false otherwise
     */
    boolean syncState(Context context);


    /**
     * Query for a single service endpoint property
     * @param serviceName name of service property to be retrieved
     * @return service URL
     */
    URL getServiceEndpointURL(String serviceName) throws MAMServicesException;

    /**
     * Get setup values from project
     * @return AppState instance
     */
    AppState getAppState();

    /**
     * Provide current DeviceState.
     * @return DeviceState
     */
    DeviceState getDeviceState();

    /**
     * Provide the current Server's FQDN.
     * @return Server FQDN
     */
    String getServerFQDN();

    /**
     * Get last time of device check
     * @return time of last device check
     */
    long getLastDeviceCheckTime();

    /**
     * Get the currently active OkHttpClient.
     */
    OkHttpClient getOkHttpClient();

    /**
     * Request change of OkHttpClient.
     */
    void setOkHttpClient(OkHttpClient high_priority_setting);

    /**
     * Get the currently active NetworkServicesClient.
     */
    NetworkServicesClient getNetworkServicesClient();

    /**
     * Set a new NetworkServicesClient.
     *
     * @param networkServices the client to use
     */
    void setNetworkServicesClient(NetworkServicesClient networkServices);

    /**
     * Query for the user agent.
     *
     * @return value on User-Agent: header
     */
    String getUserAgent();

    /**
     * Request a change of the user agent.
     */
    void setUserAgent(String ua_setting);

    /**
     * Get an EnrollmentConfig object.
     *
     * @return an EnrollmentConfig object.
     */
    EnrollmentConfig getEnrollmentConfig();

    /**
     * Enrolls a device for MAM.
     *
     * @param context the associated application context.
     * @param server  server URL (e.g. https://server.example:9444).
     * @param fqdn    the FQDN of the server being enrolled to.
     * @param cb      calls this callback when the response is received.
     * @return MAMServicesResponse
     */
    MAMServicesResponse enroll(Context context, String server, String fqdn,
                               MAMServicesCallback cb);

    /**
     * Unenrolls a device for MAM.
     *
     * @param context the associated application context.
     * @param server  server URL (e.g. https://server.example:9444).
     * @param fqdn    the FQDN of the server being enrolled to.
     * @param cb      calls this callback when the response is received.
     * @return MAMServicesResponse
     */
    MAMServicesResponse unenroll(Context context, String server,
                                 String fqdn, MAMServicesCallback cb);

    /**
     * Authenticates to an on-premises NetScaler.
     *
     * @param fqdn       the FQDN of the server.
     * @param gatewayUrl the gateway to authenticate to.
     * @param cb         calls this callback when the response is received.
     * @return MAMServicesResponse
     */
    MAMServicesResponse authenticateToOnPremNetscaler(String fqdn, String gatewayUrl,
                                                      MAMServicesCallback cb);

    /**
     * Gets Server discovery document.
     *
     * @param fqdn the FQDN of the server being enrolled to.
     * @param cb   calls this callback when the response is received.
     * @return MAMServicesResponse
     */
    MAMServicesResponse getDiscoveryDoc(String fqdn,
                                        MAMServicesCallback cb);

    /**
     * Gets Server info document.
     *
     * @param fqdn the FQDN of the server.
     * @param cb   calls this callback when the response is received.
     * @return MAMServicesResponse
     */
    MAMServicesResponse getServerInfoDoc(String fqdn,
                                         MAMServicesCallback cb);

    /**
     * Gets Resources document.
     *
     * @param fqdn                    the FQDN of the server being enrolled to.
     * @param deviceAttestationBlob   the blob retrieved from the attestor.
     * @param cb                      calls this callback when the response is received.
     * @return MAMServicesResponse
     */
    MAMServicesResponse getResourcesDoc(String fqdn,
                                        String deviceAttestationBlob,
                                        MAMServicesCallback cb);

    /**
     * Gets the list of store accounts the app is allowed to access.
     *
     * @param fqdn the FQDN of the server being enrolled to.
     * @param cb   calls this callback when the response is received.
     * @return MAMServicesResponse
     */
    MAMServicesResponse getAccountsDoc(String fqdn,
                                       MAMServicesCallback cb);

    /**
     * Similar with getAccountsDoc but to be called on systems with workspace MAM solution
     * @param fqdn the unique identifier of the workspace MAM solution.
     */
    MAMServicesResponse getWorkspaceAccountsDoc(String fqdn, MAMServicesCallback cb);

    /**
     * Get the STA Ticket for the given tokenId and session_id.
     *
     * @param fqdn                  the FQDN of the server being enrolled to.
     * @param tokenId               the tokenID to be used for the sta ticket fetch request
     * @param session_id            the session_id to be used for the sta ticket fetch request
     * @param cb                    calls this callback when the response is received.
     * @return MAMServicesResponse
     */
    MAMServicesResponse getSTATicket(String fqdn, String tokenId, String session_id, MAMServicesCallback cb);

    /**
     * Get the ShareFile Token.
     *
     * @param fqdn                  the FQDN of the server being enrolled to.
     * @param owned_apps            the packages that are associated with
     *                              the application.
     * @param cb                    calls this callback when the response is received.
     * @return MAMServicesResponse
     */
    MAMServicesResponse getSharefileToken(String fqdn,
                                          String owned_apps,
                                          MAMServicesCallback cb);

    /**
     * Request the ShareFile Connector.
     *
     * @param fqdn                  the FQDN of the server being enrolled to.
     * @param owned_apps            the packages that are associated with
     *                              the application.
     * @param device_intune_id      the device Intune MAM id.
     * @param cb                    calls this callback when the response is received.
     * @return MAMServicesResponse
     */
    MAMServicesResponse getSharefileConnector(String fqdn,
                                              String owned_apps,
                                              String device_intune_id,
                                              MAMServicesCallback cb);

    /**
     * Get the Policy data.
     *
     * @param fqdn                  the FQDN of the server being enrolled to.
     * @param packageId             the package that is associated with the
     *                              application.
     * @param deviceIntuneMAMId     the device Intune MAM id.
     * @param cb                    calls this callback when the response is received.
     * @return MAMServicesResponse
     */
    MAMServicesResponse getPoliciesDoc(String fqdn,
                                       String packageId,
                                       String deviceIntuneMAMId,
                                       MAMServicesCallback cb);

    /**
     * Performs a device check.
     *
     * @param fqdn                  the FQDN of the server.
     * @param packageId             the package that is associated with the
     *                              application.
     * @param deviceIntuneMAMId     the device Intune MAM id.
     * @param cb                    calls this callback when the response is received.
     * @return MAMServicesResponse
     */
    MAMServicesResponse getDeviceCheck(String fqdn,
                                       String packageId,
                                       String deviceIntuneMAMId,
                                       MAMServicesCallback cb);

    /**
     * Registers the device.
     *
     * @param fqdn     the FQDN of the server.
     * @param deviceId the device identifier.
     * @param cb       calls this callback when the response is received.
     * @return MAMServicesResponse
     */
    MAMServicesResponse registerDevice(String fqdn, String deviceId, MAMServicesCallback cb);

    /**
     * Unregisters the device.
     *
     * @param fqdn     the FQDN of the server.
     * @param deviceId the device identifier.
     * @param cb       calls this callback when the response is received.
     * @return MAMServicesResponse
     */
    MAMServicesResponse unregisterDevice(String fqdn, String deviceId, MAMServicesCallback cb);

    /**
     * Gets the additional info document (Endpoint doc)
     *
     * @param fqdn the FQDN of the server being enrolled to.
     * @param cb   calls this callback when the response is received.
     * @return MAMServicesResponse
     */
    MAMServicesResponse getEndpointsDoc(String fqdn,
                                        MAMServicesCallback cb);

    /**
     * Device state as reported for the device. The int form is the constant's ordinal: 0 UNKNOWN,
     * 1 OK, 2 WIPE, 3 LOCK.
     */
    enum DeviceState
    {
        UNKNOWN,
        OK,
        WIPE,
        LOCK;

        /**
         * Reordering or inserting constants changes what stored ints map to. Anything below 0 or
         * past the last constant falls back to UNKNOWN, for example fromInt(4) returns UNKNOWN.
         */
        public static DeviceState fromInt(int i)
        {
            if (i >= 0 && i < values().length)
                return values()[i];
            return UNKNOWN;
        }

        /**
         * Matching is exact and case-sensitive, unlike SubscriptionStatus.fromString. A null or
         * unrecognised value yields UNKNOWN.
         */
        public static DeviceState fromString(String value)
        {
            for (DeviceState state : values())
            {
                if (state.name().equals(value))
                {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

}

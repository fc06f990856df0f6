/*
 * Holds what an enrollment produced and stores it as JSON through SecureStorageAPI, under one key
 * in storage mode 0. save hands the object in as an IObjectWriter, toJSONObject builds the JSON,
 * and load reads it back through CREATOR or falls back to an empty config. onUnenroll clears
 * fields only in memory, so a save is needed to keep the clearing.
 */
package com.pelvaro.sdk.mamservices.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.mamservices.api.EndpointsDoc;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * What an enrollment with the MAM server learnt: the device token and id, the server's client
 * properties, the store and gateway (appc) URLs, the auth domain, the device registration URLs,
 * the service endpoints and the OIDC ids. Kept in secure storage (save/load); unenrolling clears
 * all but the device token.
 */
public class EnrollmentConfig implements ExtJsonObject.IObjectWriter {

    public static final String KEY_ENROLLMENT_CONFIG = "EnrollmentConfig";

    /**
     * Rebuilds a config from the stored UTF-8 bytes, and each missing key leaves its field null.
     * The store URL is read from "storeUrl", the name toJSONObject writes, not the field's name.
     */
    public static final ExtJsonObject.IObjectCreator<EnrollmentConfig> CREATOR = bytes -> {
        ExtJsonObject json = new ExtJsonObject(new String(bytes, StandardCharsets.UTF_8));
        EnrollmentConfig config = new EnrollmentConfig();
        config.deviceToken = json.optString("deviceToken", null);
        config.deviceId = json.optString("deviceId", null);
        config.mamClientName = json.optString("mamClientName", null);
        config.citrixStoreURL = json.optString("storeUrl", null);
        config.appcUrl = json.optString("appcUrl", null);
        config.athenaAuthDomain = json.optString("athenaAuthDomain", null);
        config.deviceRegistrationUrl = json.optString("deviceRegistrationUrl", null);
        config.deviceDeregistrationUrl = json.optString("deviceDeregistrationUrl", null);
        config.endPointServicesUrl = json.optString("endPointServicesUrl", null);
        config.oidcAthenaClientId = json.optString("oidcAthenaClientId", null);
        config.oidcDiscoveryEndpoint = json.optString("oidcDiscoveryEndpoint", null);
        // Stored client properties are copied into the existing final map; a missing entry leaves
        // the map empty.
        HashMap<String, String> properties = json.optHashMapStringString("clientProperties");
        if (properties != null) {
            config.clientProperties.putAll(properties);
        }
        return config;
    };

    private String deviceToken;
    private String deviceId;
    private String mamClientName;
    private String citrixStoreURL;
    private String appcUrl;
    private String athenaAuthDomain;
    private String deviceRegistrationUrl;
    private String deviceDeregistrationUrl;
    private String endPointServicesUrl;
    private String oidcAthenaClientId;
    private String oidcDiscoveryEndpoint;
    /**
     * Both maps are final and their getters return them as they are, so callers change the config
     * by editing the returned map.
     */
    private final Map<String, String> clientProperties = new HashMap<String, String>();
    /**
     * Endpoints are neither written by toJSONObject nor read by CREATOR, so they live only in
     * memory and a loaded config starts with none.
     */
    private final Map<String, EndpointsDoc.Endpoint> endpoints = new HashMap<String, EndpointsDoc.Endpoint>();

    /** The saved config, or a new one. */
    public static EnrollmentConfig load(Context context) {
        // The mode 0 here must match the one in save. An entry that is missing, or that cannot be
        // read or parsed, gives null from storage, and an empty config is returned in its place.
        EnrollmentConfig config = SecureStorageAPI.getInstance().getJsonObject(context, CREATOR, KEY_ENROLLMENT_CONFIG, 0);
        return config != null ? config : new EnrollmentConfig();
    }

    public boolean save(Context context) {
        // Returns false when writing failed. On success, every messenger registered for this key
        // and mode is told of the change.
        return SecureStorageAPI.getInstance().putJsonObject(context, KEY_ENROLLMENT_CONFIG, this, 0);
    }

    /** Forgets the enrollment; the device token stays. */
    public void onUnenroll() {
        // deviceToken and mamClientName are left as they are, so both survive a save made after
        // unenrolling.
        deviceId = null;
        citrixStoreURL = null;
        appcUrl = null;
        athenaAuthDomain = null;
        deviceRegistrationUrl = null;
        deviceDeregistrationUrl = null;
        endPointServicesUrl = null;
        oidcAthenaClientId = null;
        oidcDiscoveryEndpoint = null;
        clientProperties.clear();
        endpoints.clear();
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // The key names here must stay in step with CREATOR; renaming a key on only one side loses
        // that value on the next load.
        ExtJsonObject json = new ExtJsonObject();
        json.put("deviceToken", deviceToken);
        json.put("deviceId", deviceId);
        json.put("mamClientName", mamClientName);
        json.put("storeUrl", citrixStoreURL);
        json.put("appcUrl", appcUrl);
        json.put("athenaAuthDomain", athenaAuthDomain);
        json.put("deviceRegistrationUrl", deviceRegistrationUrl);
        json.put("deviceDeregistrationUrl", deviceDeregistrationUrl);
        json.put("endPointServicesUrl", endPointServicesUrl);
        json.put("oidcAthenaClientId", oidcAthenaClientId);
        json.put("oidcDiscoveryEndpoint", oidcDiscoveryEndpoint);
        json.putHashMapStringString("clientProperties", clientProperties);
        return json;
    }

    public String getDeviceToken() { return deviceToken; }
    public void setDeviceToken(String deviceToken) { this.deviceToken = deviceToken; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getMamClientName() { return mamClientName; }
    public void setMamClientName(String mamClientName) { this.mamClientName = mamClientName; }
    /** The store's URL; null when there is none (or it is not a URL). */
    public URL getCitrixStoreURL() {
        // A new URL is parsed from the stored string on each call. A malformed string reads as
        // null, the same as having none, so callers cannot tell the two apart.
        try {
            return citrixStoreURL == null ? null : new URL(citrixStoreURL);
        } catch (MalformedURLException e) {
            return null;
        }
    }
    /**
     * The value is not checked here; a malformed string is kept and saved, and only
     * getCitrixStoreURL turns it into null.
     */
    public void setCitrixStoreURL(String storeUrl) { this.citrixStoreURL = storeUrl; }
    public String getAppcUrlString() { return appcUrl; }
    public void setAppcUrl(String appcUrl) { this.appcUrl = appcUrl; }
    public String getAthenaAuthDomain() { return athenaAuthDomain; }
    public void setAthenaAuthDomain(String athenaAuthDomain) { this.athenaAuthDomain = athenaAuthDomain; }
    public String getDeviceRegistrationUrl() { return deviceRegistrationUrl; }
    public void setDeviceRegistrationUrl(String url) { this.deviceRegistrationUrl = url; }
    public String getDeviceDeregistrationUrl() { return deviceDeregistrationUrl; }
    public void setDeviceDeregistrationUrl(String url) { this.deviceDeregistrationUrl = url; }
    public String getEndPointServicesUrl() { return endPointServicesUrl; }
    public void setEndPointServicesUrl(String url) { this.endPointServicesUrl = url; }
    public String getOidcAthenaClientId() { return oidcAthenaClientId; }
    public void setOidcAthenaClientId(String id) { this.oidcAthenaClientId = id; }
    public String getOidcDiscoveryEndpoint() { return oidcDiscoveryEndpoint; }
    public void setOidcDiscoveryEndpoint(String url) { this.oidcDiscoveryEndpoint = url; }
    public Map<String, String> getClientProperties() { return clientProperties; }
    public Map<String, EndpointsDoc.Endpoint> getEndpoints() { return endpoints; }
}

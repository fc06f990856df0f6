/*
 * Holds an accounts document as a tree of public, serializable value objects: each Account has a
 * list of AccountDetails, each with its own metadata and a list of ServiceInfo entries, and each
 * metadata block carries name-value properties. The lookup methods walk that tree depth-first in
 * list order and stop at the first match. Device registration reads the account-level metadata of
 * each details record. OIDC configuration, FIPS mode and service host read the metadata of
 * individual services. The toString methods nest into one indented text dump, with each level
 * adding its own indentation.
 */
package com.pelvaro.sdk.mamservices.api;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/* This class represents the content of an accounts document. */
public class AccountsDoc implements Serializable {

    /**
     * JSON key for the discovery endpoint inside an OIDC configuration value; the constructor
     * below spells the same key as a literal.
     */
    static final public String OIDC_DISCOVERY_ENDPOINT     = "oidc_discovery_endpoint";

    static final public String OIDC_CLIENTS                = "oidc_clients";
    static final public String ANDROID                     = "android";
    static final public String ID                          = "id";
    /**
     * Property name looked up in service metadata; its value is the JSON text handed to the
     * OidcConfiguration constructor.
     */
    static final public String OIDC_CONFIGURATION          = "oidcConfiguration";

    /**
     * Shared by every instance; used for parse failures in OidcConfiguration and for per-property
     * debug output in copyClientProperties.
     */
    static private final Logger logger = Logger.getLogger("Accounts");

    public static class OidcConfiguration implements Serializable {
        private String athenaClientId;
        private String discoveryEndpoint;

        /** Construct an OidcConfiguration object from a JSON string of this format:
         {
         "oidc_discovery_endpoint":"<discovery endpoint URL>",
         "oidc_clients":{
         "android": [
         {
         "id":"<client id>"
         }
         ]
         }
         }
         */
        public OidcConfiguration(String oidcConfigJsonString) {
            // Any parse failure is caught and logged, so construction never throws. Fields
            // assigned before the failure keep their values and the rest stay null.
            try {
                JSONObject oidcConfigJson = new JSONObject(oidcConfigJsonString);

                // optString gives an empty string, not null, when the key is absent, so a parsed
                // object with no endpoint returns "" from the getter.
                discoveryEndpoint = oidcConfigJson.optString("oidc_discovery_endpoint");

                // oidc_clients is optional; without it athenaClientId stays null while
                // discoveryEndpoint is still set.
                JSONObject oidcClients = oidcConfigJson.optJSONObject(OIDC_CLIENTS);
                if (oidcClients != null) {
                    // getJSONArray throws when "android" is missing. The catch below then leaves
                    // athenaClientId null but keeps the endpoint already read.
                    JSONArray oidcClientsAndroid = oidcClients.getJSONArray(ANDROID);
                    if (oidcClientsAndroid != null && oidcClientsAndroid.length() > 0) {

                        // Only the first Android client entry is read; further entries in the
                        // array are ignored.
                        JSONObject idObj = oidcClientsAndroid.getJSONObject(0);
                        athenaClientId = idObj.optString(ID);
                    }
                }
            } catch (Exception e) {
                logger.critical("Exception thrown parsing OidcConfiguration JSON", e);
            }
        }

        /** Get athena Client ID */
        public String getOidcAthenaClientId() { return athenaClientId; }

        /** Get discovery endpoint */
        public String getOidcDiscoveryEndpoint() { return discoveryEndpoint; }

        @Override
        public String toString() {
            StringBuilder rv = new StringBuilder();

            rv.append("    ").append("OidcAthenaClientId = ").append(athenaClientId).append('\n');
            rv.append("    ").append("OidcDiscoveryEndpoint = ").append(discoveryEndpoint);

            return rv.toString();
        }
    }

    /**
     * A named trust setting with a three-way value: NO, YES or ASK.
     */
    static public class TrustSetting implements Serializable {
        public String                   name;
        public TrustSettingValueType    value;

        public TrustSetting(String name, TrustSettingValueType value) {
            this.name = name;
            this.value = value;
        }

        public enum TrustSettingValueType {
            NO,
            YES,
            ASK
        }
    }

    /**
     * A non-static inner class, so creating one from outside needs an enclosing AccountsDoc
     * instance; it has no constructor or toString of its own.
     */
    public class Gateway implements Serializable {
        public String name;
        public String location;
        public String auth;
        public String rewriteMode;
        public String edition;
        public boolean isDefault;
    }

    /** This is a name-value pair of an account record */
    static public class AccountRecordProperty implements Serializable {
        public String   name;
        public String   value;

        public AccountRecordProperty(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    static public class ServiceMetadata implements Serializable {
        public List<String>                 plugins;
        public List<TrustSetting>           trustSetting;
        public List<AccountRecordProperty>  properties;

        public ServiceMetadata(List<String> plugins, List<TrustSetting> trustSetting, List<AccountRecordProperty> properties) {
            this.plugins = plugins;
            this.trustSetting = trustSetting;
            this.properties = properties;
        }

        @Override
        public String toString() {
            StringBuilder rv = new StringBuilder();

            // The header is written even when all three lists are null, so empty metadata still
            // prints a "Metadata:" line.
            rv.append("      ").append("Metadata:").append('\n');

            if (plugins != null) {
                rv.append("        ").append("Plugins:").append('\n');

                for (String item : plugins) {
                    rv.append("          ").append(item).append('\n');
                }
            }

            // Trust settings get no header line of their own, unlike plugins and properties.
            if (trustSetting != null) {
                for (TrustSetting item : trustSetting)
                    rv.append("        ").append("Trust Setting: ").append(item.name).append(" = ").append(item.value).append('\n');
            }

            if (properties != null) {
                rv.append("        ").append("Properties:").append('\n');

                for (AccountRecordProperty prop : properties)
                    rv.append("        ").append(prop.name).append(" = ").append(prop.value).append('\n');
            }

            return rv.toString();
        }
    }

    static public class ServiceInfo implements Serializable {
        public ServiceType              serviceType;
        public DiscoveryDoc.StoreInfo   serviceRecord;
        public ServiceMetadata          metadata;

        public ServiceInfo(ServiceType serviceType, DiscoveryDoc.StoreInfo serviceRecord, ServiceMetadata metadata) {
            this.serviceType = serviceType;
            this.serviceRecord = serviceRecord;
            this.metadata = metadata;
        }

        @Override
        public String toString() {
            StringBuilder rv = new StringBuilder();

            if (serviceRecord != null) {
                rv.append("      ").append("Service:").append('\n');
                rv.append("        ").append("Name = ").append(serviceRecord.name).append('\n');
                rv.append("        ").append("SRID = ").append(serviceRecord.srid).append('\n');
                // Prints the literal text "null" for a missing discovery URL rather than passing
                // null to the converter.
                rv.append("        ").append("Address = ").append(serviceRecord.discoveryUrl == null ? "null" : citrix.java.net.URL.toString(serviceRecord.discoveryUrl)).append('\n');
            }

            if (metadata != null)
                rv.append(metadata.toString()).append('\n');

            return rv.toString();
        }

        public enum ServiceType {
            STORE,
            VPN,
            MERCHANDISING_SERVER
        }
    }

    static public class AccountDetails implements Serializable {
        public String                       updaterType;
        public List<ServiceInfo>            services;
        /**
         * Account-level metadata; device-registration lookup reads this, while the OIDC, FIPS and
         * service-host lookups read service metadata instead.
         */
        public ServiceMetadata              metadata; // account metadata (as opposed to service metadata)

        public AccountDetails(String updaterType, List<ServiceInfo> services, ServiceMetadata metadata) {
            this.updaterType = updaterType;
            this.services = services;
            this.metadata = metadata;
        }

        @Override
        public String toString() {
            StringBuilder rv = new StringBuilder();

            rv.append("    ").append("Details: \n");
            rv.append("      ").append("Updated = ").append(updaterType).append('\n');

            if (services != null) {
                for (ServiceInfo item : services) {
                    rv.append(item.toString());
                }
            }

            if (metadata != null) {
                rv.append(metadata.toString());
            }

            return rv.toString();
        }
    }

    static public class Account implements Serializable {
        public String                       id;
        public String                       name;
        public String                       description;
        public boolean                      published;
        public String                       contentHash;
        public List<AccountDetails> details;

        public Account(String id, String name, String description, boolean published, String contentHash, List<AccountDetails> details) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.published = published;
            this.contentHash = contentHash;
            this.details = details;
        }

        @Override
        public String toString() {
            StringBuilder rv = new StringBuilder();

            rv.append("    ").append("ID = ").append(id).append('\n');
            rv.append("    ").append("Name = ").append(name).append('\n');
            rv.append("    ").append("Description = ").append(description).append('\n');
            rv.append("    ").append("Published = ").append(published).append('\n');
            rv.append("    ").append("Content Hash = ").append(contentHash).append('\n');

            // Appended with the list's own toString rather than item by item as AccountDetails
            // does with its services, so the list's formatting wraps the nested dumps.
            if (details != null) {
                rv.append(details.toString());
            }

            return rv.toString();
        }
    }

    /**
     * Starts as an empty list but can become null through setAccounts; every lookup checks for
     * null before iterating. getAccounts returns this same list, so callers can modify it.
     */
    private List<Account> accounts;

    public AccountsDoc() {
        accounts = new ArrayList<Account>();
    }

    /** Returns the list of accounts */
    public List<Account> getAccounts() { return accounts; }

    private static final String DEVICE_REGISTRATION_SERVICES = "DeviceRegistrationServiceV1";

    /**
     * Search through the list of accounts for one that has a Device Registration Endpoint in
     * its metadata. If there are multiple accounts, the first one found is used.
     *
     * @param endPoint - appended to the value of the device registration property.
     *
     * @return URL - If found, the full URL of the Device Registration endpoint; null if none found.
     */
    public URL getDeviceRegistrationUrl(String endPoint) throws MAMServicesException {
        URL deviceRegistrationUrl = null;

        if (accounts != null) {
            // The loop condition stops at the first account that yields a URL; later accounts are
            // not examined.
            for (Iterator<Account> iter = accounts.iterator(); deviceRegistrationUrl == null && iter.hasNext(); ) {
                deviceRegistrationUrl = deviceRegistrationUrlFromAccount(iter.next(), endPoint);
            }
        }
        return deviceRegistrationUrl;
    }

    /**
     * Skips details records whose metadata or property list is null. An exception from a malformed
     * value ends the whole search instead of moving to the next record.
     */
    private URL deviceRegistrationUrlFromAccount(Account account, String endPoint) throws MAMServicesException {
        URL rv = null;

        if (account.details != null) {
            for (Iterator<AccountDetails> iter = account.details.iterator(); rv == null && iter.hasNext(); ) {
                AccountDetails details = iter.next();

                if (details.metadata != null && details.metadata.properties != null)  {
                    rv = deviceRegistrationUrlFromDetails(details, endPoint);
                }
            }
        }
        return rv;
    }

    private URL deviceRegistrationUrlFromDetails(AccountDetails details, String endPoint) throws MAMServicesException {
        URL deviceRegistrationUrl = null;

        for (Iterator<AccountRecordProperty> iter = details.metadata.properties.iterator();
                deviceRegistrationUrl == null && iter.hasNext(); ) {
            AccountRecordProperty prop = iter.next();

            // A property with the right name but a null value is passed over and the search
            // continues.
            if (DEVICE_REGISTRATION_SERVICES.equals(prop.name) && prop.value != null) {
                try {
                    // The endpoint is concatenated directly with no separator: a value "A/" with
                    // endPoint "b" gives "A/b", and value "A" with "b" gives "Ab". A null endPoint
                    // appends the text "null".
                    deviceRegistrationUrl = citrix.java.net.URL.createObject(prop.value + endPoint);
                } catch (MalformedURLException e) {
                    // The search stops here even if a later account holds a well-formed value.
                    throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusMalformedUrlException);
                }
            }
        }
        return deviceRegistrationUrl;
    }

    /**
     * Returns a new object for the first matching property. Because the constructor swallows parse
     * errors, a malformed value still yields a non-null result with null fields, and the enclosing
     * loops then stop searching.
     */
    private OidcConfiguration oidcConfigurationFromService(ServiceInfo serviceObj) {
        OidcConfiguration rv = null;

        if (serviceObj != null && serviceObj.metadata != null && serviceObj.metadata.properties != null) {
            List<AccountRecordProperty> properties = serviceObj.metadata.properties;

            if (properties != null) {
                for (AccountRecordProperty prop : properties) {
                    if (prop != null && OIDC_CONFIGURATION.equals(prop.name) && prop.value != null)
                        return new OidcConfiguration(prop.value);
                }
            }
        }

        return rv;
    }

    /**
     * Checks services in list order and returns the first non-null configuration.
     */
    private OidcConfiguration oidcConfigurationFromDetails(AccountDetails details) throws MAMServicesException {
        OidcConfiguration rv = null;

        if (details != null && details.services != null) {
            for (Iterator<ServiceInfo> iter = details.services.iterator(); rv == null && iter.hasNext(); ) {
                rv = oidcConfigurationFromService(iter.next());
            }
        }

        return rv;
    }

    private OidcConfiguration oidcConfigurationFromAccount(Account account) throws MAMServicesException {
        OidcConfiguration rv = null;

        if (account != null && account.details != null) {
            for (Iterator<AccountDetails> iter = account.details.iterator(); rv == null && iter.hasNext(); ) {
                rv = oidcConfigurationFromDetails(iter.next());
            }
        }

        return rv;
    }

    /**
     * Searches accounts in order, then their details, then services, and returns the first OIDC
     * configuration found, or null when none exists.
     */
    public OidcConfiguration getOidcConfiguration() throws MAMServicesException {
        OidcConfiguration rv = null;

        if (accounts != null) {
            for (Iterator<Account> iter = accounts.iterator(); rv == null && iter.hasNext(); ) {
                rv = oidcConfigurationFromAccount(iter.next());
            }
        }

        return rv;
    }

    /**
     * Property name in service metadata whose value getXenMobileServiceHost returns.
     */
    private static final String XENMOBILE_SERVICE_HOST = "XenMobileServiceHost";

    private String fipsModeFromService(ServiceInfo serviceObj) {
        String rv = null;

        if (serviceObj.metadata != null && serviceObj.metadata.properties != null) {
            List<AccountRecordProperty> properties = serviceObj.metadata.properties;

            if (properties != null) {
                for (AccountRecordProperty prop : properties) {
                    // The first property with this name ends the scan. If its value is null, this
                    // service counts as not found and the callers go on to the next service.
                    if ("ENABLE_FIPS_MODE".equals(prop.name)) {
                        rv = prop.value;
                        break;
                    }
                }
            }
        }

        return rv;
    }

    /**
     * Expects details.services to be non-null; fipsModeFromAccount checks that before calling.
     */
    private String fipsModeFromDetails(AccountDetails details) throws MAMServicesException {
        String rv = null;

        for (ServiceInfo service : details.services) {
            rv = fipsModeFromService(service);

            if (rv != null) {
                break;
            }
        }
        return rv;
    }

    private String serviceHostFromService(ServiceInfo serviceObj) {
        String rv = null;

        if (serviceObj.metadata != null && serviceObj.metadata.properties != null) {
            List<AccountRecordProperty> properties = serviceObj.metadata.properties;

            if (properties != null) {
                for (AccountRecordProperty prop : properties) {
                    // As with the FIPS scan, a matching property with a null value ends this
                    // service's scan but lets the outer loops continue.
                    if (XENMOBILE_SERVICE_HOST.equals(prop.name)) {
                        rv = prop.value;
                        break;
                    }
                }
            }
        }

        return rv;
    }

    /**
     * Same precondition as fipsModeFromDetails: services must be non-null, which
     * serviceHostFromAccount checks.
     */
    private String serviceHostFromDetails(AccountDetails details) throws MAMServicesException {
        String rv = null;

        for (ServiceInfo service : details.services) {
            rv = serviceHostFromService(service);

            if (rv != null) {
                break;
            }
        }
        return rv;
    }

    /**
     * Details records without a service list are skipped rather than ending the search.
     */
    private String fipsModeFromAccount(Account account) throws MAMServicesException {
        String rv = null;

        if (account.details != null) {
            for (AccountDetails details : account.details) {
                if (details.services != null) {
                    rv = fipsModeFromDetails(details);

                    if (rv != null) {
                        break;
                    }
                }
            }
        }

        return rv;
    }

    private String serviceHostFromAccount(Account account) throws MAMServicesException {
        String rv = null;

        if (account.details != null) {
            for (AccountDetails details : account.details) {
                if (details.services != null) {
                    rv = serviceHostFromDetails(details);

                    if (rv != null) {
                        break;
                    }
                }
            }
        }

        return rv;
    }

    /**
     * Copies the metadata properties of the first service of the first account's first
     * details record into the given map.
     *
     * @param clientProperties - filled in with the properties we find.
     */
    public void copyClientProperties(Map<String, String> clientProperties) {
        // Nothing is copied when accounts or the first account's details are empty, or when the
        // first service has no metadata properties.
        if (accounts != null && !accounts.isEmpty() && accounts.get(0) != null
                && accounts.get(0).details != null && !accounts.get(0).details.isEmpty()) {
            // Only this first details record is used; later details records and later accounts are
            // not consulted even if this one yields nothing.
            AccountDetails details = accounts.get(0).details.get(0);

            if (details != null && details.services != null && details.services.size() > 0
                    && details.services.get(0) != null && details.services.get(0).metadata != null
                    && details.services.get(0).metadata.properties != null) {
                // Every property of the first service is copied. When names repeat, the last one
                // wins because put overwrites. Existing map entries with other names are left in
                // place.
                for (AccountRecordProperty prop : details.services.get(0).metadata.properties) {
                    logger.debug3("ClientProperty: " + prop.name + " = " + prop.value);
                    clientProperties.put(prop.name, prop.value);
                }
            }
        }
    }

    /**
     * Returns the raw property text of the first ENABLE_FIPS_MODE entry found, without
     * interpreting it, or null when absent.
     */
    public String getEnableFipsMode() {
        String rv = null;

        if (accounts != null) {
            for (Iterator<Account> iter = accounts.iterator(); rv == null && iter.hasNext(); ) {
                rv = fipsModeFromAccount(iter.next());
            }
        }
        return rv;
    }
    /**
     * Uses the same account, details and service search order as getEnableFipsMode, keyed on
     * XenMobileServiceHost.
     */
    public String getXenMobileServiceHost() {
        String rv = null;

        if (accounts != null) {
            for (Iterator<Account> iter = accounts.iterator(); rv == null && iter.hasNext(); ) {
                rv = serviceHostFromAccount(iter.next());
            }
        }
        return rv;
    }

    /**
     * Stores the given list itself; passing null makes every lookup return null and toString print
     * only the header.
     */
    public void setAccounts(List<Account> accounts) { this.accounts = accounts; }

    /**
     * Writes a separator line and header, then each account's dump back to back with no separator
     * between accounts, and one trailing newline.
     */
    @Override
    public String toString() {
        StringBuilder rv = new StringBuilder();

        rv.append("==================================================================").append('\n');
        rv.append("AccountsDoc:").append('\n');

        if (accounts != null) {
            for (Account account : accounts) {
                rv.append(account);
            }
        }

        rv.append('\n');

        return rv.toString();
    }
}

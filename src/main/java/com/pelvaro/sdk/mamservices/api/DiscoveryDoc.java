/*
 * Holds the data of a discovery document as public, serializable fields: two end-point URL
 * strings, a server id, a list of stores and a list of key/value service properties. Each store
 * carries its discovery URL plus lists of gateways and beacons, and can pick out its default
 * gateway. URLs and URIs are built from strings in the constructors, so a malformed string makes
 * construction fail with the checked exception. Callers fill the public lists directly, and the
 * toString methods render the document and its stores as indented text.
 */
package com.pelvaro.sdk.mamservices.api;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

public class DiscoveryDoc implements Serializable
{
    public static class Beacon implements Serializable
    {
        public enum BeaconType
        {
            INTERNAL,
            EXTERNAL
        }

        public URL url;
        public BeaconType beaconType;

        /**
         * The URL string is converted when the beacon is built, so a malformed string surfaces as
         * MalformedURLException here rather than later when the URL is used.
         */
        public Beacon(String url , BeaconType beaconType) throws MalformedURLException
        {
            this.url = citrix.java.net.URL.createObject(url);
            this.beaconType = beaconType;
        }
    }

    public static class GatewayInfo implements Serializable
    {
        public String name;
        public boolean bDefault;

        public URI location;
        /**
         * These defaults hold until a caller overwrites them: edition starts at 2
         * (GATEWAY_TYPE_ENTERPRISE) and auth at 3 (domain and RSA SecurID), since the constructor
         * sets neither.
         */
        public int edition = GATEWAY_TYPE_ENTERPRISE;
        public int auth = GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID;
        public int gatewayType = GATEWAY_TYPE_UNKNOWN;
        /**
         * Stays null until assigned; equals and hashCode both accept null here.
         */
        public UrlRewriteMode rewriteMode;

        public static final int GATEWAY_AUTH_TYPE_UNKNOWN                = -1;
        public static final int GATEWAY_AUTH_TYPE_DOMAIN                 =  1;
        public static final int GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY       =  2;
        public static final int GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID =  3;
        public static final int GATEWAY_AUTH_TYPE_CERT_ONLY              =  4;
        public static final int GATEWAY_AUTH_TYPE_CERT_DOMAIN            =  5;
        public static final int GATEWAY_AUTH_TYPE_CERT_RSA               =  6;

        public static final int GATEWAY_TYPE_UNUSED = -1;
        public static final int GATEWAY_TYPE_UNKNOWN = -2;
        public static final int GATEWAY_TYPE_STANDARD = 0;
        public static final int GATEWAY_TYPE_ADVANCED = 1;
        public static final int GATEWAY_TYPE_ENTERPRISE = 2;

        /**
         * location must be a valid URI string, otherwise URISyntaxException is thrown and no
         * object is produced.
         */
        public GatewayInfo(String name, boolean bDefault, String location, int gatewayType) throws URISyntaxException
        {
            this.name = name;
            this.bDefault =  bDefault;
            this.location = new URI(location);
            this.gatewayType = gatewayType;
        }

        /**
         * Two gateways are equal when name, location, edition, auth and rewriteMode match.
         * bDefault and gatewayType are ignored, so the same gateway flagged default in one list
         * and not in another still compares equal. name must not be null, or the comparison throws
         * NullPointerException.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof GatewayInfo))
                return false;

            GatewayInfo gatewayInfo = (GatewayInfo)obj;

            if (!name.equals(gatewayInfo.name))
                return false;

            if (!location.equals(gatewayInfo.location))
                return false;

            if ( edition != gatewayInfo.edition )
                return false;

            if ( auth != gatewayInfo.auth )
                return false;

            // Enum constants are singletons, so reference comparison is enough and also handles
            // null on either side.
            if( rewriteMode != gatewayInfo.rewriteMode )
                return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            // Folds in the same five fields that equals uses, so equal gateways get equal hashes.
            // Each step is h = 31 * h + field; for example, once name and location have produced
            // h, an edition of 2 makes it 31 * h + 2.
            int hashCode = 17;
            hashCode = 31 * hashCode + name.hashCode();
            hashCode = 31 * hashCode + location.hashCode();
            hashCode = 31 * hashCode + edition;
            hashCode = 31 * hashCode + auth;
            hashCode = 31 * hashCode + (rewriteMode == null ? 0 : rewriteMode.hashCode());
            return hashCode;
        }
    }
    
    public enum UrlRewriteMode
    {
        NO_REWRITE ,
        ENT_CVPN   ,
        SG
    }

    public static class StoreInfo implements Serializable
    {
        public String name;
        public String srid;

        public URL discoveryUrl;
        public ArrayList<GatewayInfo> gateways;
        public ArrayList<Beacon> beacons;

        public StoreInfo(String srid, String name, String discoveryUrl,
                ArrayList<GatewayInfo> gateways, ArrayList<Beacon> beacons) throws MalformedURLException
        {
            super();
            this.srid = srid;
            this.name = name;
            this.discoveryUrl = citrix.java.net.URL.createObject(discoveryUrl);
            this.gateways = gateways;
            this.beacons = beacons;
        }
        
        /**
         * Scans gateways in list order and returns the first one with bDefault set, so if several
         * are flagged the earliest wins. It returns null when none is flagged or the list is
         * empty, and throws if gateways is null.
         */
        public GatewayInfo getDefaultGateway()
        {
            GatewayInfo retVal = null;
            for (GatewayInfo gatewayInfo : gateways )
            {
                if ( gatewayInfo.bDefault )
                {
                    retVal = gatewayInfo;
                    break;
                }
            }
            return retVal;
        }

        @Override
        public String toString()
        {
            StringBuilder result = new StringBuilder();
            // Only name, SRID and discovery URL are printed; gateways and beacons are left out of
            // the dump.
            result.append("  ").append("StoreInfo").append(": ").append('\n')
                .append("    ").append("Name").append("=").append(name).append('\n')
                .append("    ").append("SRID").append("=").append(srid).append('\n');
            if ( null != discoveryUrl )
            {
                result.append("    ").append("Discovery URL").append("=").append(citrix.java.net.URL.toString(discoveryUrl)).append('\n');
            }
            return result.toString();
        }
    }

    /**
     * Returns the discovery URL of the entry at index 0.
     * It returns null when there are no stores or when that first entry is null.
     */
    public URL getFirstStoreURL(){
        URL firstStoreURL = null;
        // Checking the size first keeps get(0) from throwing on an empty list; stores itself must
        // be non-null.
        if(stores.size() > 0){
            StoreInfo store = stores.get(0);
            if (null != store){
                firstStoreURL = store.discoveryUrl;
            }
        }
        return firstStoreURL;
    }

    public ArrayList<StoreInfo> stores = new ArrayList<StoreInfo>();
    public String authEndPointServiceUrl;
    public String endPointServiceUrl;
    public String serverId;
    public ArrayList<ServiceProperty> serviceProperties = new ArrayList<ServiceProperty>();


    /**
     * As a non-static inner class, each instance needs an enclosing DiscoveryDoc to be created,
     * and serializing one also serializes that enclosing document.
     */
    public class ServiceProperty implements Serializable{
        public ServiceProperty(String propertyName, String propertyValue) {
            this.key = propertyName;
            this.value = propertyValue;
        }
        private String key;
        private String value;

        public String getKey() { return key; }
        public String getValue() { return value; }

    }

    public DiscoveryDoc(){
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();

        result.append("==================================================================").append('\n');
        result.append("Discovery").append(": ").append('\n')
            .append("  ").append("AuthEnd-point").append("=").append(authEndPointServiceUrl).append('\n')
            .append("  ").append("End-point").append("=").append(endPointServiceUrl).append('\n');
        // The lists are public and callers may replace them with null, hence these guards; each
        // store's own toString supplies its indented block.
        if ( null != stores )
        {
            for ( StoreInfo store : stores )
            {
                result.append(store.toString());
            }
        }
        if ( null != serviceProperties )
        {
            // The header is written even when the list is empty, which gives a section with no
            // entries.
            result.append("  ").append("ServiceProperties").append(": ").append('\n');
            for ( ServiceProperty serviceProperty : serviceProperties )
            {
                result.append("    ").append(serviceProperty.key).append("=").append(serviceProperty.value).append('\n');
            }
        }
        result.append('\n');

        return result.toString();
    }

}

/*
 * Maps service names to endpoints, where each endpoint is a URL plus an optional list of
 * capability strings, and carries a flag saying whether MDM enrollment is required. Callers
 * register endpoints with addEndpoint under the public service-name constants and look them up
 * later by the same name. The flag is false until set.
 */
package com.pelvaro.sdk.mamservices.api;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EndpointsDoc implements Serializable{

    /**
     * Keyed by service name. A second addEndpoint with the same name replaces the first, and
     * getEndpoint returns null for a name that was never added.
     */
    private Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    private boolean mdmEnrollmentRequired;
    //API service names, public constants
    public static final String ENDPOINT_WEBUI_SERVICE = "WebUI";
    public static final String ENDPOINT_WEB_STOCKTAKE_SERVICE = "WebStocktakeService";
    public static final String ENDPOINT_WEB_LAUNCH_SERVICE = "WebLaunchStore";
    public static final String ENDPOINT_WEBUI_AUTHENTICATION_SERVICE = "WebUIAuthentication";
    public static final String ENDPOINT_STOCKTAKE_SERVICE = "StocktakeService";
    public static final String ENDPOINT_SHAREFILE_TOKEN_SERVICE = "ShareFileTokenServiceV1";
    public static final String ENDPOINT_SHAREFILE_CONNECTOR_SERVICE = "ShareFileConnectorServiceV1";
    public static final String ENDPOINT_DEVICE_REGISTRATION_SERVICE = "DeviceRegistrationServiceV1";
    public static final String ENDPOINT_MDM_SERVICE = "MdmServiceV1";
    public static final String ENDPOINT_POLICY_SERVICE = "PolicyServiceV1";
    public static final String ENDPOINT_STA_TICKET_SERVICE = "STATicketServiceV1";
    public static final String ENDPOINT_DEVICE_LOG_UPLOAD_SERVICE = "DeviceLogUploadService";
    public static final String ENDPOINT_CERTIFICATE_SERVICE = "CertificateService";
    public static final String ENDPOINT_KEY_MANAGEMENT_SERVICE = "KeyManagementServiceV1";
    public static final String ENDPOINT_LIST_RESOURCES_SERVICE = "ListResources";
    public static final String ENDPOINT_LIST_RESOURCES_WITH_AUTO_PROVISION_SERVICE = "ListResourcesWithAutoProvision";

    public EndpointsDoc(){
    }

    public void addEndpoint(String serviceName, Endpoint endpoint){
        endpoints.put(serviceName, endpoint);
    }

    public Endpoint getEndpoint(String serviceName) {
        return endpoints.get(serviceName);
    }

    /**
     * Returns the field itself rather than a copy, so changes made through it affect this
     * document.
     */
    public Map<String, Endpoint> getEndpoints() {
        return endpoints;
    }

    public boolean isMdmEnrollmentRequired()
    {
        return mdmEnrollmentRequired;
    }

    public void setMdmEnrollmentRequired(boolean mdmEnrollmentRequired)
    {
        this.mdmEnrollmentRequired = mdmEnrollmentRequired;
    }

    public static class Endpoint implements Serializable{
        private URL url;
        /**
         * A null list means no capability list was given, and toString prints that differently
         * from an empty list.
         */
        private List<String> caps;

        /**
         * Same as the two-argument form, with caps left null.
         */
        public Endpoint(String serviceURL) throws MalformedURLException
        {
            this.url = citrix.java.net.URL.createObject(serviceURL);
            this.caps = null;
        }

        public Endpoint(String serviceURL, List<String> caps) throws MalformedURLException
        {
            this.url = citrix.java.net.URL.createObject(serviceURL);
            this.caps = caps;
        }

        public List<String> getEndpointCaps() {
            return caps;
        }

        public URL getEndpointUrl() {
            return url;
        }

        @Override
        public String toString()
        {
            StringBuilder result = new StringBuilder();
            result.append(citrix.java.net.URL.toString(url));
            // For example, caps [a, b] gives "url, caps=[a, b]". An empty list never enters the
            // loop, so the still-initial delimiter is appended to give "url, caps=[]". Null caps
            // prints the URL alone.
            if ( null != caps )
            {
                String delim = ", caps=[";
                for ( String str : caps )
                {
                    result.append(delim).append(str);
                    delim = ", ";
                }
                result.append(caps.isEmpty() ? delim : "").append(']');
            }
            return result.toString();
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("==================================================================\n");
        result.append("Endpoints").append(": ");
        // HashMap iteration order is unspecified, so entries may print in any order; the first
        // entry follows "Endpoints: " on the same line.
        for ( Map.Entry<String, Endpoint> entry : endpoints.entrySet() )
        {
            Endpoint endpoint = entry.getValue();
            result.append("  ").append(entry.getKey()).append(" = ").append(endpoint).append('\n');
        }
        result.append('\n');

        return result.toString();
    }
}

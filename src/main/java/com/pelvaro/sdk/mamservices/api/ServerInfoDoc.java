/*
 * Stores server information as four separate string maps: top-level values, client properties,
 * enrollment configuration and server capabilities. Each map is filled with its own put method and
 * read with the matching get method. Keys in one map never affect another, and a missing key reads
 * as null.
 */
package com.pelvaro.sdk.mamservices.api;

import com.pelvaro.sdk.logging.api.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ServerInfoDoc implements Serializable
{

    /**
     * Key names used with these maps; which map a key is looked up in is decided by the caller.
     */
    public static final String TAG_COMPANY_NAME = "companyName";
    public static final String TAG_APPC_URL = "appc_url";
    public static final String TAG_ENROLLMENT_CONFIG_ENROLLMENT_USERNAME = "enrollmentUsername";
    public static final String TAG_CLIENT_PROPERTY_MOBILE_APP_AGGREGATION_V2 = "mobile.app.aggregation.v2";
    public static final String TAG_CLIENT_PROPERTY_ATHENA_AUTH_DOMAIN = "athena.auth.domain";
    public static final String TAG_SERVER_CAPABILITY_REQ_APPS_V2 = "REQ_APPS_V2";

    /**
     * Shared static logger used by copyClientProperties.
     */
    private static final Logger logger = Logger.getLogger("ServerInfo");

    private Map<String, String> stringValues;
    private Map<String, String> clientProperties;
	private Map<String, String> enrollmentConfig;
	private Map<String, String> serverCapabilities;

    /**
     * All four maps start empty and are never reassigned, so the getters and put methods never
     * meet a null map.
     */
    public ServerInfoDoc() {
        stringValues = new HashMap<String, String>();
        clientProperties = new HashMap<String, String>();
		enrollmentConfig = new HashMap<String, String>();
		serverCapabilities = new HashMap<String, String>();
	}

    /**
     * Copies each client property into the caller's map, overwriting entries with the same key and
     * leaving others in place, and logs each pair at debug3 level; properties must not be null.
     */
    public void copyClientProperties(Map<String, String> properties)
    {
        for (Map.Entry<String, String> entry : clientProperties.entrySet())
        {
            logger.debug3("ClientProperty: " + entry.getKey() + " = " + entry.getValue());
            properties.put(entry.getKey(), entry.getValue());
        }
    }

	public String getClientPropertyValue(String key)
	{
		return clientProperties.get(key);
	}

	public String getEnrollmentConfigValue(String key)
	{
		return enrollmentConfig.get(key);
	}

	public String getServerCapabilityValue(String key)
	{
		return serverCapabilities.get(key);
	}

    public String getStringValue(String key)
    {
		return stringValues.get(key);
	}

    /**
     * Put methods overwrite any existing value for the key; a null value is stored as given, and
     * the getter then returns null just as for an absent key.
     */
    public void putClientPropertyValue(String key, String val)
    {
        clientProperties.put(key, val);
    }

	public void putEnrollmentConfigValue(String key, String val)
	{
		enrollmentConfig.put(key, val);
	}

	public void putServerCapabilityValue(String key, String val)
	{
        serverCapabilities.put(key, val);
	}

    public void putStringValue(String key, String value)
    {
        stringValues.put(key, value);
    }

	/**
	 * Lists top-level values first, then each of the other three maps under its own heading only
	 * when it is non-empty; order within each map follows HashMap iteration.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();

        result.append("==================================================================").append('\n')
            .append("serverInfo").append(':').append('\n');
        for ( Map.Entry<String, String> entry : stringValues.entrySet() )
        {
            result.append("    ").append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
        }

        if ( null != clientProperties && 0 < clientProperties.size() )
        {
            result.append("    ").append("clientPropertiesList").append(':').append('\n');
            for ( Map.Entry<String, String> entry : clientProperties.entrySet() )
            {
                result.append("      ").append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
            }
        }

        if ( null != enrollmentConfig && 0 < enrollmentConfig.size() )
        {
            result.append("    ").append("enrollmentConfig").append(':').append('\n');
            for ( Map.Entry<String, String> entry : enrollmentConfig.entrySet() )
            {
                result.append("      ").append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
            }
        }

        if ( null != serverCapabilities && 0 < serverCapabilities.size() )
        {
            result.append("    ").append("serverCapabilities").append(':').append('\n');
            for ( Map.Entry<String, String> entry : serverCapabilities.entrySet() )
            {
                result.append("      ").append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
            }
        }

		result.append('\n');
		return result.toString();
	}

}

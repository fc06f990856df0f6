package com.pelvaro.sdk.appcore.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Log;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted state that is relevant for mobilized apps
 * (e.g. isAppLocked, cemServerFQDN, clientType, etc.).
 *
 * <p>
 * When it is passed to/from Secure Storage it is stored
 * as a JSONObject byte array (i.e. {@link #toJSONObject()} and {@link #load(Context)}).
 */
public class MamState implements ExtJsonObject.IObjectWriter
{
	/** JSON/logging key */
	public static final String KEY_MAM_STATE = "MamState";

	/**
	 * Valid values for {@link #mamClientType}.
	 */
	public enum MAMClientType
	{
		/**
		 * fromInt maps by ordinal, so inserting or reordering constants changes what stored
		 * integers decode to. Keep new values at the end.
		 */
		UNKNOWN,

		/** Secure Hub */
		SECURE_HUB,

		/** MAM Services */
		MAM_SERVICES,

		INTUNE;

		/**
		 * Convert given value to a MAM Client type.
		 * @param value The integer value (i.e. index) to convert.
		 * @return The equivalent MAM Client type, or UNKNOWN if the value is out of range.
		 */
		public static MAMClientType fromInt(int value)
		{
			// Example: fromInt(2) gives MAM_SERVICES, while fromInt(-1) or fromInt(4) give
			// UNKNOWN.
			MAMClientType mamClientType = UNKNOWN;
			if (value >= 0 && value < MAMClientType.values().length)
	        {
	            mamClientType = MAMClientType.values()[value];
	        }
			return mamClientType;
		}

		/**
		 * Exact, case-sensitive match on the constant name, which is how toJSONObject persists the
		 * type. Null, unknown or differently cased input gives UNKNOWN, so renaming a constant
		 * turns stored values into UNKNOWN.
		 */
		public static MAMClientType fromString(String strMAMClientType)
		{
			for (MAMClientType mamClientType : MAMClientType.values())
			{
				if (mamClientType.name().equals(strMAMClientType))
				{
					return mamClientType;
				}
			}

			return UNKNOWN;
		}
	}

	/**
	 * The fully qualified domain name of the CEM server.
	 */
	public String cemServerFQDN = "";
	/**
	 * The analytics client Id.
	 */
    public String analyticsClientId = "";

	/**
	 * The MAM Client type that is being used.
	 */
	public MamState.MAMClientType mamClientType = MAMClientType.UNKNOWN;

	/**
	 * Whether or not the application is locked.
	 */
	public boolean isAppLocked = false;

	/**
	 * The timestamp of the last update to the client properties.
	 */
	public long clientPropertiesTimestamp = 0;

	/**
	 * The client properties.
	 */
	public Map<String, String> clientProperties = new HashMap<>();

	/**
	 * The list of resources.
	 */
	public List<Resource> resourceList = new ArrayList<>();

	public long resourcesListTimestamp = 0;

	/**
	 * Creator
	 */
	public static final ExtJsonObject.IObjectCreator<MamState> CREATOR = (byte[] bytes) -> new MamState(new String(bytes));

	/**
	 * Default constructor
	 */
	public MamState()
	{
		// no-op
	}

	/**
	 * Constructor given JSONObject (String format)
	 * @param jsonStr The string that is used to construct the JSONObject. This should be the result of {@link #toJSONObject()}
	 * 				  that has been written using {@link #save(Context)}.
	 * @throws JSONException if the input string cannot be parsed.
	 */
	public MamState(String jsonStr) throws JSONException
	{
		// Fields are read with opt* accessors, so absent keys fall back instead of throwing. Only
		// unparsable text raises JSONException.
		ExtJsonObject jsonObj = new ExtJsonObject(jsonStr);
		cemServerFQDN = jsonObj.optString("cemServerFQDN");
        analyticsClientId = jsonObj.optString("analyticsClientId");
		// The type is stored by name. A name that no longer exists loads as UNKNOWN rather than
		// failing.
		mamClientType = MAMClientType.fromString(jsonObj.optString("mamClientType"));
		isAppLocked = jsonObj.optBoolean("isAppLocked");

		clientPropertiesTimestamp = jsonObj.optLong("clientPropertiesTimestamp");
		clientProperties = jsonObj.optHashMapStringString("clientProperties");
		// Null collections are replaced with empty ones, so after construction clientProperties
		// and resourceList are never null.
		if (clientProperties == null)
		{
			clientProperties = new HashMap<>();
		}

		resourcesListTimestamp = jsonObj.optLong("resourcesListTimestamp");
		resourceList = jsonObj.optListOfResources("resourceList");
		if (resourceList == null)
		{
			resourceList = new ArrayList<>();
		}
	}

	/**
	 * Method to load a MamState from secure storage.
	 *
	 * @see #save(Context)
	 */
	public static MamState load(Context context)
	{
		// The trailing argument is the same value save passes. Change both together, or state
		// written by one cannot be read by the other.
		return SecureStorageAPI.getInstance().getJsonObject(context, CREATOR, KEY_MAM_STATE, 2);
	}

	/**
	 * Compares every persisted field. hashCode must cover the same set, so add a new field to both
	 * and to toJSONObject.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (other == null)
		{
			return false;
		}
		else if (!(other instanceof MamState))
		{
			return false;
		}

		MamState that = (MamState) other;
		return Objects.equals(this.cemServerFQDN, that.cemServerFQDN) &&
		       Objects.equals(this.analyticsClientId, that.analyticsClientId) &&
		       Objects.equals(this.mamClientType, that.mamClientType) &&
		       Objects.equals(this.clientPropertiesTimestamp, that.clientPropertiesTimestamp) &&
               Objects.equals(this.resourcesListTimestamp, that.resourcesListTimestamp) &&
		       Objects.equals(this.clientProperties, that.clientProperties) &&
			   Objects.equals(this.resourceList, that.resourceList) &&
			   (this.isAppLocked == (that.isAppLocked));
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(cemServerFQDN, analyticsClientId, mamClientType, isAppLocked, clientPropertiesTimestamp, clientProperties, resourcesListTimestamp, resourceList);
	}

	/**
	 * Method to save the current MamState to secure storage
	 * @return <code>true</code> to indicate success, <code>false</code> to indicate failure.
	 * @see #load(Context)
	 */
	public boolean save(Context context)
	{
		// Passes this object as the writer, so the stored bytes are whatever toJSONObject
		// produces.
		boolean result = SecureStorageAPI.getInstance().putJsonObject(context, KEY_MAM_STATE, this, 2);
		if (!result)
		{
			Log.w(KEY_MAM_STATE, "Failed to save MAM State");
		}

		return result;
	}

	/**
	 * Create and return a JSONObject representation of this MamState.
	 */
	@Override
	public JSONObject toJSONObject() throws JSONException
	{
		ExtJsonObject jsonObj = new ExtJsonObject();
		// Serializing has a side effect: a null type is normalized to UNKNOWN on this object
		// itself, not only in the output.
		if (this.mamClientType == null)
		{
			this.mamClientType = MAMClientType.UNKNOWN;
		}
		jsonObj.put("cemServerFQDN", this.cemServerFQDN);
		jsonObj.put("analyticsClientId", this.analyticsClientId);
		jsonObj.put("mamClientType", this.mamClientType.name());
		jsonObj.put("isAppLocked", this.isAppLocked);

		jsonObj.put("clientPropertiesTimestamp", this.clientPropertiesTimestamp);
		jsonObj.putHashMapStringString("clientProperties", this.clientProperties);

		jsonObj.put("resourcesListTimestamp", this.resourcesListTimestamp);
		jsonObj.putListOfResources("resourceList", this.resourceList);

		return jsonObj;
	}

	/**
	 * Return a String representation of this MamState.
	 */
	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder();
		// Only the sizes of clientProperties and resourceList are logged, not their contents.
		stringBuilder.append("MamState: ").append("Server=").append(this.cemServerFQDN)
					 .append(", Client=").append(this.mamClientType.name())
					 .append(", analyticsClientId=").append(this.analyticsClientId)
	                 .append(", isAppLocked=").append(this.isAppLocked)
	                 .append(", clientProperties=").append(clientProperties.size()).append(" properties")
	                 .append(", resources=").append(resourceList.size());
		return stringBuilder.toString();
	}
}

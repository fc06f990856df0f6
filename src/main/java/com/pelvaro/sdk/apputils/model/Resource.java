/*
 * Describes one store resource through public fields. toJSONObject writes it to JSON and
 * fromJSONObject reads it back, which is how ExtJsonObject handles resource lists. URLs are stored
 * as text and parsed again on reading, and text that is not a valid URL becomes null. getPolicies
 * parses the "MamPolicies" property anew on each call.
 */
package com.pelvaro.sdk.apputils.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One resource (app) of the store's resource list. Its MAM policies travel in the "MamPolicies"
 * property.
 */
public class Resource implements ExtJsonObject.IObjectWriter {

	public String id;
	public String title;
	public String summary;
	/**
	 * Both collections start empty, and fromJSONObject only adds to them.
	 */
	public List<URL> subscriptionActions = new ArrayList<>();
	public String path;
	public String resourceType;
	public String contentLocation;
	public URL icon;
	public boolean enabled;
	public URL image;
	public String imageHash;
	public int imageSize;
	public int imageDepth;
	public URL link;
	public URL accessOneTimeTicket;
	public String subStatus;
	public boolean workflowEnabled;
	public boolean workflowWithoutClientInteraction;
	public Map<String, String> properties = new HashMap<>();

	/**
	 * The policies of the "MamPolicies" property; empty when it is absent.
	 */
	public Policies getPolicies() {
		Policies policies = new Policies();
		// Each call builds a new Policies, so a change to properties shows on the next call.
		// Policies.parse adds nothing for null or empty text.
		policies.parse(properties.get("MamPolicies"));
		return policies;
	}

	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("title", title);
		json.put("summary", summary);
		JSONArray actions = new JSONArray();
		for (URL url : subscriptionActions) {
			// A null list element is kept as JSON null so that positions survive the round trip.
			actions.put(url == null ? JSONObject.NULL : url.toString());
		}
		json.put("subscriptionActions", actions);
		json.put("path", path);
		json.put("resourceType", resourceType);
		json.put("contentLocation", contentLocation);
		// A null URL passed to put removes the key, and the reader then finds it missing and
		// yields null.
		json.put("icon", icon == null ? null : icon.toString());
		json.put("enabled", enabled);
		json.put("image", image == null ? null : image.toString());
		json.put("imageHash", imageHash);
		json.put("imageSize", imageSize);
		json.put("imageDepth", imageDepth);
		json.put("link", link == null ? null : link.toString());
		json.put("accessOneTimeTicket", accessOneTimeTicket == null ? null : accessOneTimeTicket.toString());
		json.put("subStatus", subStatus);
		json.put("workflowEnabled", workflowEnabled);
		json.put("workflowWithoutClientInteraction", workflowWithoutClientInteraction);
		// Stored as a nested object and read back key by key in fromJSONObject.
		json.put("properties", new JSONObject(properties));
		return json;
	}

	static Resource fromJSONObject(JSONObject json) {
		Resource resource = new Resource();
		resource.id = optString(json, "id");
		resource.title = optString(json, "title");
		resource.summary = optString(json, "summary");
		JSONArray actions = json.optJSONArray("subscriptionActions");
		if (actions != null) {
			for (int i = 0; i < actions.length(); i++) {
				// Every element goes through toUrl, so a null or malformed entry adds a null URL
				// instead of being dropped, which keeps the list length.
				resource.subscriptionActions.add(toUrl(actions.isNull(i) ? null : actions.optString(i)));
			}
		}
		resource.path = optString(json, "path");
		resource.resourceType = optString(json, "resourceType");
		resource.contentLocation = optString(json, "contentLocation");
		resource.icon = toUrl(optString(json, "icon"));
		// A missing boolean reads as false and a missing int as 0, the defaults of optBoolean and
		// optInt.
		resource.enabled = json.optBoolean("enabled");
		resource.image = toUrl(optString(json, "image"));
		resource.imageHash = optString(json, "imageHash");
		resource.imageSize = json.optInt("imageSize");
		resource.imageDepth = json.optInt("imageDepth");
		resource.link = toUrl(optString(json, "link"));
		resource.accessOneTimeTicket = toUrl(optString(json, "accessOneTimeTicket"));
		resource.subStatus = optString(json, "subStatus");
		resource.workflowEnabled = json.optBoolean("workflowEnabled");
		resource.workflowWithoutClientInteraction = json.optBoolean("workflowWithoutClientInteraction");
		JSONObject props = json.optJSONObject("properties");
		if (props != null) {
			for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
				String key = keys.next();
				// Property values use the same null-aware read, so a JSON null stays null instead
				// of becoming "null".
				resource.properties.put(key, optString(props, key));
			}
		}
		return resource;
	}

	private static String optString(JSONObject json, String name) {
		// isNull is true both for a missing key and for JSON null, and each gives null. Otherwise
		// optString turns numbers and booleans into their text.
		return json.isNull(name) ? null : json.optString(name);
	}

	private static URL toUrl(String value) {
		try {
			// new URL throws MalformedURLException for text with no known protocol, such as "abc",
			// and that case returns null.
			return value == null ? null : new URL(value);
		} catch (MalformedURLException e) {
			return null;
		}
	}
}

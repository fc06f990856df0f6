/*
 * Extends JSONObject with paired opt and put helpers for string lists, long pairs, string maps,
 * boolean maps and Resource lists. Each put writes nothing for a null collection and returns this
 * for chaining. Each opt returns null when the key is missing or holds the wrong JSON type, so a
 * null written reads back as null. Resources are converted by Resource.toJSONObject and
 * Resource.fromJSONObject.
 */
package com.pelvaro.sdk.apputils.model;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSONObject with typed helpers for the collections the SDK models store. A missing key reads as
 * null.
 */
public class ExtJsonObject extends JSONObject {

	/** An object that can be stored as JSON. */
	public interface IObjectWriter {
		JSONObject toJSONObject() throws JSONException;
	}

	/** Rebuilds a stored object from its JSON bytes. */
	public interface IObjectCreator<T> {
		T create(byte[] bytes) throws JSONException, IOException;
	}

	public ExtJsonObject() {
		super();
	}

	public ExtJsonObject(String json) throws JSONException {
		super(json);
	}

	public ArrayList<String> optArrayListString(String name) {
		JSONArray array = optJSONArray(name);
		if (array == null) {
			return null;
		}
		ArrayList<String> list = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i++) {
			// JSON null elements stay null instead of becoming the text "null" that optString
			// would return for them.
			list.add(array.isNull(i) ? null : array.optString(i));
		}
		return list;
	}

	public ExtJsonObject putListString(String name, List<String> list) throws JSONException {
		if (list != null) {
			put(name, new JSONArray(list));
		}
		return this;
	}

	/** Each pair is stored as a two-element array [first, second]. */
	public List<Pair<Long, Long>> optListPairLongLong(String name) {
		JSONArray array = optJSONArray(name);
		if (array == null) {
			return null;
		}
		List<Pair<Long, Long>> list = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i++) {
			JSONArray pair = array.optJSONArray(i);
			// Elements that are not arrays are skipped. A short pair such as [5] reads as (5, 0),
			// because optLong returns 0 for a missing index.
			if (pair != null) {
				list.add(new Pair<>(pair.optLong(0), pair.optLong(1)));
			}
		}
		return list;
	}

	public ExtJsonObject putListPairLongLong(String name, List<Pair<Long, Long>> list) throws JSONException {
		if (list != null) {
			JSONArray array = new JSONArray();
			for (Pair<Long, Long> pair : list) {
				array.put(new JSONArray().put(pair.first).put(pair.second));
			}
			put(name, array);
		}
		return this;
	}

	public HashMap<String, String> optHashMapStringString(String name) {
		JSONObject object = optJSONObject(name);
		if (object == null) {
			return null;
		}
		HashMap<String, String> map = new HashMap<>();
		for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// Uses the same null handling as optArrayListString, so a JSON null value stays null.
			map.put(key, object.isNull(key) ? null : object.optString(key));
		}
		return map;
	}

	public ExtJsonObject putHashMapStringString(String name, Map<String, String> map) throws JSONException {
		if (map != null) {
			JSONObject object = new JSONObject();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// Null values are stored as JSONObject.NULL so that the key survives; a plain null
				// put would remove it.
				object.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
			}
			put(name, object);
		}
		return this;
	}

	public HashMap<String, Boolean> optHashMapStringBoolean(String name) {
		JSONObject object = optJSONObject(name);
		if (object == null) {
			return null;
		}
		HashMap<String, Boolean> map = new HashMap<>();
		for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// A value that is neither a boolean nor a "true" or "false" string reads as false
			// rather than being skipped.
			map.put(key, object.optBoolean(key));
		}
		return map;
	}

	public ExtJsonObject putHashMapStringBoolean(String name, Map<String, Boolean> map) throws JSONException {
		if (map != null) {
			JSONObject object = new JSONObject();
			for (Map.Entry<String, Boolean> entry : map.entrySet()) {
				object.put(entry.getKey(), entry.getValue());
			}
			put(name, object);
		}
		return this;
	}

	public List<Resource> optListOfResources(String name) {
		JSONArray array = optJSONArray(name);
		if (array == null) {
			return null;
		}
		List<Resource> list = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			// Elements that are not objects are dropped, so the returned list may be shorter than
			// the stored array.
			if (object != null) {
				list.add(Resource.fromJSONObject(object));
			}
		}
		return list;
	}

	public ExtJsonObject putListOfResources(String name, List<Resource> list) throws JSONException {
		if (list != null) {
			JSONArray array = new JSONArray();
			for (Resource resource : list) {
				array.put(resource.toJSONObject());
			}
			put(name, array);
		}
		return this;
	}
}

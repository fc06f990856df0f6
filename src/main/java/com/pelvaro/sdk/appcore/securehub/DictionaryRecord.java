/*
 * Moves a dictionary between three forms: the app's dictionary object, read and built by
 * reflection; this record; and JSON for storage, written by toJSONObject and read by CREATOR.
 * Nested Bundles become nested JSON objects, and every other value is stored as its String.valueOf
 * text, so non-string values come back as strings. fromLdapAttributes builds the user record from
 * an attribute string plus identity values.
 */
package com.pelvaro.sdk.appcore.securehub;

import android.os.Bundle;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * A dictionary as the SDK stores it: its name, its values (a Bundle of strings, with the user's
 * directory attributes under "attributes") and when it was written. The app's dictionary class
 * (com.pelvaro.mdx.common.MDXDictionary: public name, bundle, timestamp) is reached by name, so
 * the SDK does not depend on it.
 */
public class DictionaryRecord implements ExtJsonObject.IObjectWriter {

    /**
     * Compared by exact class name, so a subclass of that class is not read by fromDictionary.
     */
    static final String DICTIONARY_CLASS = "com.pelvaro.mdx.common.MDXDictionary";

    public static final ExtJsonObject.IObjectCreator<DictionaryRecord> CREATOR = bytes -> {
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // getString throws JSONException when "name" is missing, while a missing bundle or
        // timestamp gives an empty Bundle or 0.
        return new DictionaryRecord(json.getString("name"), toBundle(json.optJSONObject("bundle")), json.optLong("timestamp"));
    };

    private final String name;
    private final Bundle bundle;
    private final long timestamp;

    public DictionaryRecord(String name, Bundle bundle, long timestamp) {
        this.name = name;
        // An empty Bundle replaces null, so getBundle and getAttributes never face a null bundle.
        this.bundle = bundle == null ? new Bundle() : bundle;
        this.timestamp = timestamp;
    }

    private static Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        if (json != null) {
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.opt(key);
                if (value instanceof JSONObject) {
                    bundle.putBundle(key, toBundle((JSONObject) value));
                } else {
                    // Non-object values are stored as text. For example {"a":1,"b":{"c":true}}
                    // gives a="1" and a nested Bundle b with c="true", and a JSON null becomes the
                    // text "null".
                    bundle.putString(key, String.valueOf(value));
                }
            }
        }
        return bundle;
    }

    private static JSONObject toJson(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // A null value is written as JSON null, which toBundle later reads back as the text
            // "null".
            json.put(key, value instanceof Bundle ? toJson((Bundle) value) : value == null ? JSONObject.NULL : String.valueOf(value));
        }
        return json;
    }

    /** The record of an app dictionary object; null for anything else. */
    public static DictionaryRecord fromDictionary(Object dictionary) {
        // A DictionaryRecord passed in is returned as is, and any other object gives null.
        if (dictionary == null || !DICTIONARY_CLASS.equals(dictionary.getClass().getName())) {
            return dictionary instanceof DictionaryRecord ? (DictionaryRecord) dictionary : null;
        }
        try {
            Class<?> clazz = dictionary.getClass();
            // getField finds only public fields. A missing field throws NoSuchFieldException,
            // which the catch below turns into null.
            Field name = clazz.getField("name");
            Field bundle = clazz.getField("bundle");
            Field timestamp = clazz.getField("timestamp");
            return new DictionaryRecord((String) name.get(dictionary), (Bundle) bundle.get(dictionary), timestamp.getLong(dictionary));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static DictionaryRecord fromObject(Object dictionary) {
        return fromDictionary(dictionary);
    }

    /**
     * The user dictionary (MDXUserDictionary) from the server's directory attributes
     * ("name=value" pairs split by ';') and the feature-flag identity values.
     */
    public static DictionaryRecord fromLdapAttributes(String ldapAttributes, Bundle identity) {
        // Copies identity, so the caller's Bundle is left unchanged. An "attributes" key in
        // identity is replaced below.
        Bundle bundle = identity == null ? new Bundle() : new Bundle(identity);
        Bundle attributes = new Bundle();
        // ldapAttributes must not be null. For example "Dept = Sales ;cn=x;junk;=y" gives
        // dept="Sales" and cn="x". "junk" has no '=' and "=y" has an empty name, so both are
        // skipped, and a repeated name keeps its last value.
        for (String pair : ldapAttributes.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                attributes.putString(pair.substring(0, eq).trim().toLowerCase(java.util.Locale.ROOT), pair.substring(eq + 1).trim());
            }
        }
        bundle.putBundle("attributes", attributes);
        return new DictionaryRecord("MDXUserDictionary", bundle, System.currentTimeMillis());
    }

    /** As the app's dictionary object; null when that class cannot be had. */
    public Object toDictionary() {
        try {
            // Class.forName loads the class through this class's own class loader.
            Constructor<?> constructor = Class.forName(DICTIONARY_CLASS).getConstructor(String.class, Bundle.class, long.class);
            return constructor.newInstance(name, bundle, timestamp);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Bundle getAttributes() {
        // Null when the bundle has no "attributes" entry, as in records not made by
        // fromLdapAttributes.
        return bundle.getBundle("attributes");
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put("name", name).put("bundle", toJson(bundle)).put("timestamp", timestamp);
    }
}

/*
 * Builds WebAuthn client data JSON for a create or get request. Each clientClientDataToJson
 * overload turns the challenge map into bytes with jsonObjectOrArrayToByteArray and encodes them
 * with encodeToString. It then puts the type, an https origin built from the rp id and the
 * challenge into a JSONObject; only the create overload adds crossOrigin.
 */
package com.pelvaro.fido.publickey;

import android.util.Base64;

import com.pelvaro.Log;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = "Utils";
    public static final String VALUE_WEB_AUTHN_CREATE = "webauthn.create";
    public static final String VALUE_WEB_AUTHN_GET = "webauthn.get";
    public static final String KEY_TYPE = "type";
    public static final String KEY_ORIGIN = "origin";
    public static final String KEY_CHALLENGE = "challenge";
    public static final String KEY_CROSS_ORIGIN = "crossOrigin";
    private static final String VALUE_FALSE = "false";

    public Utils() {
    }

    /**
     * Writes the low 8 bits of each value as one byte, in the map's iteration order, and ignores
     * the keys. For example, {"0"=72, "1"=105} gives the bytes 0x48 0x69. An empty map yields an
     * empty array, and a null value throws a NullPointerException.
     */
    public static byte[] jsonObjectOrArrayToByteArray(Map<String, Integer> objectOrArray) {
        LinkedHashMap<String, Integer> linkedHashMap = new LinkedHashMap<>(objectOrArray);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (Map.Entry<String, Integer> entry : linkedHashMap.entrySet()) {
            byteArrayOutputStream.write(entry.getValue().intValue());
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static String clientClientDataToJson(final PublicKeyCreate publicKeyCreate) {
        try {
            final JSONObject json = new JSONObject();
            String url = "https://" + publicKeyCreate.getRp().getId();

            json.put(KEY_TYPE, VALUE_WEB_AUTHN_CREATE);
            json.put(KEY_ORIGIN, url);
            json.put(KEY_CHALLENGE, encodeToString(jsonObjectOrArrayToByteArray(publicKeyCreate.challenge)));
            // Stored as the string "false", not as a JSON boolean.
            json.put(KEY_CROSS_ORIGIN, VALUE_FALSE);

            // Strips every backslash, so org.json's escaped "\/" in the origin comes out as "/".
            return json.toString().replaceAll("\\\\", "");
        } catch (JSONException e) {
            Log.e(TAG, "clientClientDataToJson {PublicKeyCreate}");
        }
        return "";
    }

    public static String clientClientDataToJson(final PublicKeyGet publicKeyGet) {
        try {
            final JSONObject json = new JSONObject();
            String url = "https://" + publicKeyGet.getRpId();

            json.put(KEY_TYPE, VALUE_WEB_AUTHN_GET);
            json.put(KEY_ORIGIN, url);
            json.put(KEY_CHALLENGE, encodeToString(jsonObjectOrArrayToByteArray(publicKeyGet.challenge)));

            return json.toString().replaceAll("\\\\", "");
        } catch (JSONException e) {
            Log.e(TAG, "clientClientDataToJson {PublicKeyGet}");
        }
        return "";
    }

    /**
     * Flags 11 = NO_PADDING | NO_WRAP | URL_SAFE, so {0x48, 0x69} encodes as "SGk", with no
     * trailing "=" and no newline.
     */
    public static String encodeToString(byte[] input) {
        return Base64.encodeToString(input, 11);
    }
}

package com.pelvaro.sdk.appcore.auth;

import android.net.Uri;

import com.pelvaro.sdk.appcore.config.MvpnConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The gateway's /cfg answer: a JSON object naming the gateway host it is for ("gateway") with the
 * micro-VPN configuration (MvpnConfiguration's fields).
 */
public class ResponseParser {

    private final String text;
    private JSONObject json;

    public ResponseParser(byte[] response) {
        text = response == null ? "" : new String(response, StandardCharsets.UTF_8);
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            json = null;
        }
    }

    /** True when the answer is a configuration for the gateway at that URL. */
    public boolean isValidFor(String gatewayUrl) {
        String host = Uri.parse(gatewayUrl).getHost();
        return json != null && host != null && host.equalsIgnoreCase(json.optString("gateway"));
    }

    /** Null when the configuration cannot be read. */
    public MvpnConfiguration getConfiguration() {
        if (json == null || !json.has("gatewayIP")) {
            return null;
        }
        try {
            return new MvpnConfiguration(text);
        } catch (JSONException e) {
            return null;
        }
    }
}

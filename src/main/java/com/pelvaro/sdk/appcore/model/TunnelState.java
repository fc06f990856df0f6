/*
 * An immutable snapshot whose builder and getters Lombok generates. toJSONObject writes it as
 * JSON, and CREATOR rebuilds it from the UTF-8 bytes of that JSON through the builder.
 */
package com.pelvaro.sdk.appcore.model;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import lombok.Builder;
import lombok.Getter;

/**
 * A snapshot of the tunnel: the local proxy (id, port, listening) and the gateway session
 * (cookie expired, failure reason). id is the time it was taken. Kept in secure storage as JSON.
 */
@Builder
@Getter
public class TunnelState implements ExtJsonObject.IObjectWriter {

    public static final ExtJsonObject.IObjectCreator<TunnelState> CREATOR = (byte[] bytes) -> {
        // Malformed text makes the JSONObject constructor throw JSONException. Missing keys read
        // as 0, false or null, so a partial record still builds.
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        return TunnelState.builder()
                .id(json.optLong("id"))
                .proxyId(json.optString("proxyId", null))
                .proxyPort(json.optInt("proxyPort"))
                .mitmSocketListening(json.optBoolean("mitmSocketListening"))
                .nsgCookieExpired(json.optBoolean("nsgCookieExpired"))
                .tunnelFailureReason(json.optString("tunnelFailureReason", null))
                .build();
    };

    private final long id;
    private final String proxyId;
    private final int proxyPort;
    private final boolean mitmSocketListening;
    private final boolean nsgCookieExpired;
    /**
     * When this is null, JSONObject.put removes the key instead of storing it. The JSON then has
     * no tunnelFailureReason, and CREATOR reads it back as null.
     */
    private final String tunnelFailureReason;

    @Override
    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject()
                .put("id", id)
                .put("proxyId", proxyId)
                .put("proxyPort", proxyPort)
                .put("mitmSocketListening", mitmSocketListening)
                .put("nsgCookieExpired", nsgCookieExpired)
                .put("tunnelFailureReason", tunnelFailureReason);
    }
}

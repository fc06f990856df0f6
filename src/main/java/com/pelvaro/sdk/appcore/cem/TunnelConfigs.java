package com.pelvaro.sdk.appcore.cem;

import android.content.Context;

import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.gateway.GatewayAuthHelper;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.nio.charset.StandardCharsets;

/**
 * The tunnel configuration of a MAM-server-managed app: what the gateway sign-in gave, kept in
 * secure storage (JSON_TYPE reads it back). Refreshing it signs in to the gateway again with the
 * session cookie.
 */
public class TunnelConfigs {

    public static final ExtJsonObject.IObjectCreator<TunnelConfiguration> JSON_TYPE = bytes -> {
        GatewayTunnelConfiguration config = new GatewayTunnelConfiguration();
        config.readJSONObject(new ExtJsonObject(new String(bytes, StandardCharsets.UTF_8)));
        return config;
    };

    /** A configuration from a gateway sign-in. */
    public static class GatewayTunnelConfiguration extends TunnelConfiguration {

        @Override
        public TunnelConfiguration refreshTunnelConfiguration(Context context) throws MamSdkException {
            MamSdkResults results = GatewayAuthHelper.updateVpnConfiguration(getAgAddress(),
                    getCookie() == null ? null : getCookie().substring(getCookie().indexOf('=') + 1));
            if (results.mamSdkException != null) {
                throw results.mamSdkException;
            }
            return load(context);
        }

        @Override
        public void resetConfig() {
            setCookie(null);
        }
    }

    /** The saved configuration, or an empty one. */
    public static TunnelConfiguration load(Context context) {
        TunnelConfiguration config = SecureStorageAPI.getInstance().getJsonObject(context, JSON_TYPE,
                TunnelConfiguration.KEY_TUNNEL_CONFIGURATION, 0);
        return config != null ? config : new GatewayTunnelConfiguration();
    }

    public static boolean save(Context context, TunnelConfiguration config) {
        return SecureStorageAPI.getInstance().putJsonObject(context, TunnelConfiguration.KEY_TUNNEL_CONFIGURATION, config, 0);
    }
}

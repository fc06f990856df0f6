package com.pelvaro.sdk.appcore.gateway;

import android.content.Context;
import android.net.Uri;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.auth.AuthHttpHandler;
import com.pelvaro.sdk.appcore.cem.TunnelConfigs;
import com.pelvaro.sdk.appcore.config.AuthResult2;
import com.pelvaro.sdk.appcore.config.ConnectionSettings;
import com.pelvaro.sdk.appcore.config.MvpnConfiguration;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.model.PolicyHelper;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.session.AuthSession;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.IOException;

/**
 * Signs the app in to the gateway (credentials with the gateway auth token, or an existing
 * session cookie), and keeps the tunnel configuration the gateway gives (TunnelConfigs).
 */
public class GatewayAuthHelper {

    private static final Logger logger = Logger.getLogger("GatewayAuthHelper");

    /** Signs in with the token (one is asked of the auth SDK when null). */
    public static MamSdkResults authenticate(String gatewayUrl, String authDomain, String storeUrl, String gatewayAuthToken) {
        MamSdkResults results = new MamSdkResults();
        String token = gatewayAuthToken != null ? gatewayAuthToken : getAuthToken(gatewayUrl, storeUrl, null);
        results.gatewayAuthToken = token;
        AuthHttpHandler handler = new AuthHttpHandler(new ConnectionSettings(gatewayUrl, token));
        AuthSession session = new AuthSession(token != null, false);
        try {
            AuthResult2 result = handler.login(session);
            if (result == AuthResult2.SUCCESS) {
                result = signedIn(gatewayUrl, handler, session, results);
            }
            if (result != AuthResult2.SUCCESS) {
                results.mamSdkException = new MamSdkException(result.toString());
            }
        } catch (IOException e) {
            results.mamSdkException = new MamSdkException(e);
        }
        return results;
    }

    /** With the session cookie: checks the session and takes the gateway's configuration again. */
    public static MamSdkResults updateVpnConfiguration(String gatewayUrl, String aaacCookie) {
        MamSdkResults results = new MamSdkResults();
        AuthHttpHandler handler = new AuthHttpHandler(new ConnectionSettings(gatewayUrl, null));
        AuthSession session = new AuthSession(false, true);
        session.setCookies(java.util.Collections.singletonList("NSC_AAAC=" + aaacCookie));
        try {
            AuthResult2 result = signedIn(gatewayUrl, handler, session, results);
            if (result != AuthResult2.SUCCESS) {
                results.mamSdkException = new MamSdkException(result.toString());
            }
        } catch (IOException e) {
            results.mamSdkException = new MamSdkException(e);
        }
        return results;
    }

    private static AuthResult2 signedIn(String gatewayUrl, AuthHttpHandler handler, AuthSession session, MamSdkResults results)
            throws IOException {
        AuthResult2 result = handler.checkSetClient(session);
        if (result == AuthResult2.SUCCESS) {
            result = handler.fetchConfig(session);
        }
        if (result == AuthResult2.SUCCESS) {
            results.aaacCookie = session.getCookie("NSC_AAAC");
            save(gatewayUrl, results.aaacCookie, session.getConfiguration());
        }
        return result;
    }

    private static void save(String gatewayUrl, String cookie, MvpnConfiguration vpn) {
        Context context = MamSdk.getAppContext();
        if (context == null) {
            return;
        }
        TunnelConfiguration config = TunnelConfigs.load(context);
        config.setAgAddress(gatewayUrl);
        config.setAgHost(Uri.parse(gatewayUrl).getHost());
        config.setCookie("NSC_AAAC=" + cookie);
        config.setUserAgent(vpn.getUserAgent());
        config.setManagementMode(PolicyHelper.ManagementMode.SDKApp);
        config.setMvpnNetworkAccess(PolicyHelper.MamSdkMvpnNetworkAccess.MvpnNetworkAccessTunneledWebSSO);
        config.setNsIntranetIpList(vpn.getRouteList());
        config.setNsSuffixList(vpn.getSuffixList());
        config.setNsSplitTunnelMode(vpn.isSplitTunnelBit18Set() ? SplitTunnelRules.SplitTunnelMode.REVERSE
                : vpn.isSplitTunnelBit17Set() ? SplitTunnelRules.SplitTunnelMode.ON : SplitTunnelRules.SplitTunnelMode.OFF);
        config.setSplitTunnelRules(new SplitTunnelRules(config));
        TunnelConfigs.save(context, config);
    }

    /** A token for the service from the auth SDK; null when none could be had. */
    public static String getAuthToken(String serviceUrl, String storeUrl, String authChallenge) {
        AuthRequest request = AuthRequest.builder()
                .authChallengeHeaderString(authChallenge)
                .storeURLString(storeUrl)
                .endpointURL(serviceUrl)
                .requestType(AuthRequest.RequestType.GET)
                .userID("")
                .showAuthPrompt(false)
                .build();
        try {
            AuthResult result = AuthSDK.getTokenSync(request);
            return result != null && result.getToken() != null ? result.getToken().toString() : null;
        } catch (AuthenticationException e) {
            logger.warning("No gateway auth token", e);
            return null;
        }
    }
}

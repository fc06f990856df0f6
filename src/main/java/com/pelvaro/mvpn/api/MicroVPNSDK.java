package com.pelvaro.mvpn.api;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Messenger;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.mvpn.connection.TunnelCertificate;
import com.pelvaro.mvpn.diagnostics.AppUtils;
import com.pelvaro.mvpn.diagnostics.DebugLogger;
import com.pelvaro.mvpn.diagnostics.SdkFacade;
import com.pelvaro.mvpn.diagnostics.SdkHolder;
import com.pelvaro.mvpn.diagnostics.TunnelStartValidator;
import com.pelvaro.mvpn.event.EventData;
import com.pelvaro.mvpn.event.EventDispatcher;
import com.pelvaro.mvpn.event.EventType;
import com.pelvaro.mvpn.exception.ClientConfigurationException;
import com.pelvaro.mvpn.exception.MvpnException;
import com.pelvaro.mvpn.exception.NetworkTunnelNotStartedException;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.mvpn.helper.MvpnProxy;
import com.pelvaro.mvpn.mitm.ConnectionParams;
import com.pelvaro.mvpn.pinning.CertPinManager;
import com.pelvaro.mvpn.proxy.ProxiedUrlConnector;
import com.pelvaro.mvpn.proxy.UserAgentInterceptor;
import com.pelvaro.mvpn.proxy2.ProxyServer;
import com.pelvaro.sdk.appcore.model.PolicyHelper;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.TunnelState;
import com.pelvaro.sdk.appcore.securehub.SecureHubMamClient;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

/**
 * The micro-VPN SDK's entry points: start the tunnel (the local proxy to the gateway), and route
 * the app's URL connections, OkHttp clients and WebViews through it.
 */
public final class MicroVPNSDK {

    /** The pins' form CertPinManager reads: Base64 (default flags) of the encoded public key. */
    private static final String PINNING_VERSION = "1";

    private MicroVPNSDK() {
    }

    public static boolean isNetworkTunnelRunning(Context context) {
        return MicroVPNTunnelHelper.isTunnelRunning(context);
    }

    public static void startTunnel(Activity activity, Messenger messenger) {
        startTunnel((Context) activity, messenger);
    }

    /**
     * Starts the tunnel if the checks of {@link TunnelStartValidator} pass: the local proxy is
     * started with a new client token, the gateway session is installed and the gateway's pinned
     * keys are taken from the enrolment agent (see {@link #configurePinning}). The outcome goes to
     * the messenger as a {@link ResponseStatusCode} in {@code Message.what}.
     */
    public static void startTunnel(Context context, Messenger messenger) {
        SdkFacade sdk = SdkHolder.getInstance(context);
        TunnelConfiguration configuration = sdk.getTunnelConfiguration();
        if (!TunnelStartValidator.validateTunnelStart(context, configuration, messenger, sdk)) {
            return;
        }
        MicroVPNTunnelHelper.registerMessenger(AppUtils.getCurrentProcessName(context), messenger);

        ResponseStatusCode status;
        try {
            if (configuration.getVpnSdkMode() != null) {
                MicroVPNTunnelHelper.setSdkMode(configuration.getVpnSdkMode());
            }
            Uri gateway = Uri.parse(configuration.getAgAddress());
            ConnectionParams.install(null, configuration.getAgHost(), gateway.getPort(), "https",
                    configuration.getCookie(), null);
            configurePinning(context);
            String clientToken = UUID.randomUUID().toString();
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            ProxyServer.getInstance().start(appContext, configuration, clientToken);
            MicroVPNTunnelHelper.setProxy(new MvpnProxy(clientToken, ProxyServer.getPort()));
            status = ResponseStatusCode.START_TUNNEL_SUCCESS;
        } catch (Exception | UnsatisfiedLinkError e) {
            DebugLogger.TraceLog.warning("Tunnel start failed", e);
            status = ResponseStatusCode.START_TUNNEL_FAILED;
        }

        TunnelState state = TunnelState.builder()
                .id(System.currentTimeMillis())
                .proxyId(Helper.getProxyId())
                .proxyPort(Helper.getProxyPort())
                .mitmSocketListening(!Helper.isMitmServerStopped())
                .nsgCookieExpired(false)
                .build();
        EventDispatcher.dispatchEvent(EventType.START_TUNNEL, new EventData(context, state, status));
    }

    /**
     * The pin manager that checks the gateway's key ({@link CertPinManager}) takes the enrolment
     * agent's pinned keys and whether pinning is required; without the agent nothing is pinned
     * and pinning is not required.
     */
    private static void configurePinning(Context context) {
        boolean required = false;
        Cursor cursor = SecureHubMamClient.queryPinningRequired(context);
        if (cursor != null) {
            required = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("pinningRequired")) != 0;
            cursor.close();
        }
        HashMap<String, ArrayList<String>> keys = new HashMap<String, ArrayList<String>>();
        cursor = SecureHubMamClient.queryPinnedPublicKeys(context, PINNING_VERSION);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndexOrThrow("publicKey"));
                if (!keys.containsKey(key)) {
                    keys.put(key, new ArrayList<String>());
                }
                keys.get(key).add(cursor.getString(cursor.getColumnIndexOrThrow("host")));
            }
            cursor.close();
        }
        CertPinManager.getInstance().configure(keys, required);
    }

    /** A connection to the URL through the local proxy. */
    public static URLConnection createURLConnection(Context context, URL url)
            throws ClientConfigurationException, NetworkTunnelNotStartedException {
        if (!isNetworkTunnelRunning(context)) {
            throw new NetworkTunnelNotStartedException("Tunnel is not running");
        }
        return ProxiedUrlConnector.openConnection(url, context);
    }

    public static void enableWebViewObjectForNetworkTunnel(Context context, WebView webView)
            throws NetworkTunnelNotStartedException, MvpnException {
        enableWebViewObjectForNetworkTunnel(context, webView, null);
    }

    /**
     * Readies the WebView for the tunnel: the client, if given, is set on it; it answers the
     * proxy's "mitmProxy" challenge with the proxy id (see {@link #getProxyInfo(Context)}) and
     * accepts the tunnel certificate. The app's WebViews are pointed at the local proxy where the
     * WebView supports a proxy override (cleared when the session ends).
     */
    public static void enableWebViewObjectForNetworkTunnel(Context context, WebView webView, WebViewClient client)
            throws NetworkTunnelNotStartedException, MvpnException {
        if (!isNetworkTunnelRunning(context)) {
            throw new NetworkTunnelNotStartedException("Tunnel is not running");
        }
        if (webView == null) {
            throw new MvpnException("No WebView to tunnel");
        }
        if (client != null && webView.getWebViewClient() != client) {
            webView.setWebViewClient(client);
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            ProxyController.getInstance().setProxyOverride(new ProxyConfig.Builder()
                    .addProxyRule("127.0.0.1:" + ProxyServer.getPort()).build(), Runnable::run, () -> { });
        }
    }

    /**
     * A copy of the client that goes through the local proxy: the proxy token as User-Agent suffix
     * and as proxy credentials, and the tunnel's trust for TLS through the proxy. Without a running
     * tunnel the client is returned unchanged.
     */
    public static Object enableOkHttpClientObjectForNetworkTunnel(Context context, OkHttpClient client) {
        MvpnProxy proxy = MicroVPNTunnelHelper.getProxy();
        if (!isNetworkTunnelRunning(context) || proxy == null) {
            return client;
        }
        final String credential = Credentials.basic(proxy.getProxyId(), proxy.getProxyId());
        OkHttpClient.Builder builder = client.newBuilder()
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.getPort())))
                .proxyAuthenticator((route, response) -> response.request().newBuilder()
                        .header("Proxy-Authorization", credential).build())
                .addInterceptor(new UserAgentInterceptor(context))
                .hostnameVerifier(DebugLogger.hostnameVerifier);
        try {
            TrustManager[] trust = MicroVPNTunnelHelper.getTrustManagers(context);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trust, null);
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trust[0]);
        } catch (Exception e) {
            DebugLogger.TraceLog.warning("Tunnel trust not set on the OkHttp client", e);
        }
        return builder.build();
    }

    /** Whether the tunnel carries the app's web sign-on (tunnelled WebSSO). */
    public static boolean isWebSSOEnabled(Context context) {
        TunnelConfiguration configuration = SdkHolder.getInstance(context).getTunnelConfiguration();
        return configuration != null && configuration.isWebSSO();
    }

    /** Whether the app is managed through the SDK (not wrapped). */
    public static boolean isSDKMode(Context context) {
        TunnelConfiguration configuration = SdkHolder.getInstance(context).getTunnelConfiguration();
        return configuration != null && configuration.getManagementMode() == PolicyHelper.ManagementMode.SDKApp;
    }

    /** The certificate the local proxy shows the app's clients; null if it cannot be made. */
    public static X509Certificate getTunnelCertificate(Context context) {
        try {
            return TunnelCertificate.getCertificate();
        } catch (Exception e) {
            DebugLogger.TraceLog.warning("No tunnel certificate", e);
            return null;
        }
    }

    /** The running local proxy, or null. */
    public static MvpnProxy getProxyInfo(Context context) {
        return isNetworkTunnelRunning(context) ? MicroVPNTunnelHelper.getProxy() : null;
    }
}

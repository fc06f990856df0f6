package com.pelvaro.stubs.mam;

import com.pelvaro.stubs.store.StoreServer;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;

/**
 * STAND-IN for the MAM server (not part of the program): an HTTPS server on 127.0.0.1 (a StoreServer
 * of its own, with the stand-ins' loopback certificate) that tests and the start run. It answers the
 * enrollment requests the app sends, each service asking for the service token it was made with (401
 * with a challenge otherwise): server info, discovery, endpoints, accounts, device registration and
 * unregistration (issuing and forgetting device ids), resources (the app's, with its package), the
 * app's policies it is given, and STA tickets (a new one a request, for the session of the token it
 * came with). useTokenService() makes it a resource of a store's token service instead: its challenge
 * names that service, and a token it issued is taken too. useOidcClient() names the OIDC client (and its
 * discovery endpoint) its store service serves, useGateway() the gateway its server info and VPN service
 * name. trustOnThisMachine() makes this machine trust it.
 */
public class MamServerStandIn {

    private final StoreServer server = new StoreServer();
    private final String serviceToken;
    private final String appPackage;
    private final Map<String, String> registeredDevices = new ConcurrentHashMap<>();
    /** STA ticket -> the token of the session it was issued for */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    private volatile String policies = "<policies/>";
    private volatile boolean fipsMode;
    private volatile String storeUrl;
    private volatile String gatewayUrl;
    private volatile String oidcClientId;
    private volatile String oidcDiscoveryUrl;
    private volatile String challenge;
    private volatile Predicate<String> issuedToken = token -> false;

    public MamServerStandIn(String serviceToken, String appPackage) throws IOException {
        this.serviceToken = serviceToken;
        this.appPackage = appPackage;
        server.fallback(this::dispatch);
        server.start();
    }

    /** The server's FQDN setting: 127.0.0.1:port */
    public String getFqdn() {
        return "127.0.0.1:" + server.getPort();
    }

    private String base() {
        return "https://" + getFqdn();
    }

    /** Makes this JVM trust the server (the stand-ins' loopback certificate), so the program's own clients reach it. */
    public void trustOnThisMachine() throws IOException, GeneralSecurityException {
        StoreServer.trustOnThisMachine();
    }

    /** A client that trusts this server (built after this machine trusts it). */
    public OkHttpClient client() {
        try {
            trustOnThisMachine();
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return new OkHttpClient();
    }

    /** The store named in the server info, the challenge for a missing token, and the token service's check of a token. */
    public void useTokenService(String storeUrl, String challenge, Predicate<String> issuedToken) {
        this.storeUrl = storeUrl;
        this.challenge = challenge;
        this.issuedToken = issuedToken;
    }

    /** The OIDC client of the store service in the accounts documents and its discovery endpoint (none unless set, or set to null). */
    public void useOidcClient(String clientId, String discoveryUrl) {
        this.oidcClientId = clientId;
        this.oidcDiscoveryUrl = discoveryUrl;
    }

    /** The gateway named in the server info (AppcURL) and as the accounts' VPN service. */
    public void useGateway(String gatewayUrl) {
        this.gatewayUrl = gatewayUrl;
    }

    public void setPolicies(String policies) {
        this.policies = policies;
    }

    /** The account's gateway service says ENABLE_FIPS_MODE (false unless set). */
    public void setFipsMode(boolean fipsMode) {
        this.fipsMode = fipsMode;
    }

    public Map<String, String> getRegisteredDevices() {
        return registeredDevices;
    }

    /** Whether the ticket is one this server issued. */
    public boolean isTicketIssued(String ticket) {
        return tickets.containsKey(ticket);
    }

    public void stop() throws IOException {
        server.stop();
    }

    private static StoreServer.Response xml(String body) {
        return new StoreServer.Response(200, "application/xml", body);
    }

    private String gateway() {
        return gatewayUrl != null ? gatewayUrl : base() + "/gateway";
    }

    /** The store service's oidcConfiguration property: the JSON AccountsDoc.OidcConfiguration reads, as an XML attribute. */
    private String oidcConfiguration() {
        if (oidcClientId == null) {
            return "";
        }
        String json = "{\"oidc_discovery_endpoint\":\"" + oidcDiscoveryUrl + "\",\"oidc_clients\":{\"android\":[{\"id\":\"" + oidcClientId + "\"}]}}";
        return "<property name=\"oidcConfiguration\" value=\"" + json.replace("\"", "&quot;") + "\"/>";
    }

    private StoreServer.Response dispatch(StoreServer.Request request) {
        String authorization = request.header("Authorization");
        if (!("Bearer " + serviceToken).equals(authorization)
                && !(authorization != null && authorization.startsWith("Bearer ") && issuedToken.test(authorization.substring(7)))) {
            return new StoreServer.Response(401, null, "").header("WWW-Authenticate", challenge != null ? challenge
                    : "CitrixAuth realm=\"Store\", reason=\"token\", location=\"" + base() + "/auth\"");
        }
        switch (request.path) {
            case "/mam/serverinfo":
                return xml("<serverInfo><clientProperty name=\"ENABLE_FIPS_MODE\" value=\"false\"/>"
                        + "<enrollmentConfig name=\"AthenaAuthDomain\" value=\"corp\"/>"
                        + "<enrollmentConfig name=\"StoreURL\" value=\"" + (storeUrl != null ? storeUrl : base() + "/store") + "\"/>"
                        + "<enrollmentConfig name=\"AppcURL\" value=\"" + gateway() + "\"/></serverInfo>");
            case "/mam/discovery":
                return xml("<Discovery><Services><Service type=\"store\"><SRID>s1</SRID><Name>Store</Name><Address>" + base()
                        + "/store/discovery</Address><Gateways/></Service></Services><End-point>" + base()
                        + "/mam/endpoints</End-point><ServerID>mam-1</ServerID></Discovery>");
            case "/mam/endpoints":
                StringBuilder endpoints = new StringBuilder("<endpoints>");
                for (String name : new String[] {"accounts", "workspaceAccounts", "resources", "policies", "staticket"}) {
                    endpoints.append("<endpoint name=\"").append(name).append("\" url=\"").append(base()).append("/mam/").append(name).append("\"/>");
                }
                return xml(endpoints.append("</endpoints>").toString());
            case "/mam/accounts":
            case "/mam/workspaceAccounts":
                return xml("<accounts><account id=\"a1\" name=\"Corp\" description=\"\" published=\"true\" contentHash=\"\">"
                        + "<details updaterType=\"mam\"><property name=\"DeviceRegistrationServiceV1\" value=\"" + base()
                        + "/mam/devices\"/><service type=\"STORE\" srid=\"s1\" name=\"Store\" discoveryUrl=\"" + base()
                        + "/store/discovery\">" + oidcConfiguration() + "</service><service type=\"VPN\" srid=\"g1\" name=\"Gateway\" discoveryUrl=\""
                        + gateway() + "\"><property name=\"ENABLE_FIPS_MODE\" value=\"" + fipsMode + "\"/></service>"
                        + "</details></account></accounts>");
            case "/mam/devices/register":
                String id = UUID.randomUUID().toString();
                registeredDevices.put(id, request.bodyText());
                return new StoreServer.Response(200, "text/plain", id);
            case "/mam/devices/unregister":
                String device = request.bodyText();
                return new StoreServer.Response(registeredDevices.remove(device) != null ? 200 : 404, "text/plain", "");
            case "/mam/resources":
                return xml("<resources><resource><id>app-1</id><title>Browser</title><properties>"
                        + "<property propertyId=\"MamBundleID\"><value>" + appPackage + "</value></property>"
                        + "</properties></resource></resources>");
            case "/mam/policies":
                return xml(policies);
            case "/mam/staticket":
                String ticket = "STA-" + UUID.randomUUID();
                tickets.put(ticket, authorization.substring(7));
                return new StoreServer.Response(200, "text/plain", ticket);
            default:
                return new StoreServer.Response(404, "text/plain", "");
        }
    }
}

package com.pelvaro.stubs.mam;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * STAND-IN for the MAM server (not part of the program): an HTTPS server on 127.0.0.1 that tests
 * start. It answers the enrollment requests the app sends, each service asking for the service
 * token it was made with (401 with a challenge otherwise): server info, discovery, endpoints,
 * accounts, device registration and unregistration (issuing and forgetting device ids), resources (the app's, with its
 * package), and the app's policies it is given. useTokenService() makes it a resource of a store's token
 * service instead: its challenge names that service, and a token it issued is taken too.
 */
public class MamServerStandIn extends Dispatcher {

    private final MockWebServer server = new MockWebServer();
    private final HeldCertificate certificate;
    private final String serviceToken;
    private final String appPackage;
    private final Map<String, String> registeredDevices = new ConcurrentHashMap<>();
    private volatile String policies = "<policies/>";
    private volatile boolean fipsMode;
    private volatile String storeUrl;
    private volatile String challenge;
    private volatile Predicate<String> issuedToken = token -> false;

    public MamServerStandIn(String serviceToken, String appPackage) throws IOException {
        this.serviceToken = serviceToken;
        this.appPackage = appPackage;
        certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The server's FQDN setting: 127.0.0.1:port */
    public String getFqdn() {
        return "127.0.0.1:" + server.getPort();
    }

    private String base() {
        return "https://" + getFqdn();
    }

    /** A client that trusts this server. */
    public OkHttpClient client() {
        HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        return new OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager()).build();
    }

    /** The store named in the server info, the challenge for a missing token, and the token service's check of a token. */
    public void useTokenService(String storeUrl, String challenge, Predicate<String> issuedToken) {
        this.storeUrl = storeUrl;
        this.challenge = challenge;
        this.issuedToken = issuedToken;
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

    public void stop() throws IOException {
        server.shutdown();
    }

    private static MockResponse xml(String body) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/xml").setBody(body);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        String authorization = request.getHeader("Authorization");
        if (!("Bearer " + serviceToken).equals(authorization)
                && !(authorization != null && authorization.startsWith("Bearer ") && issuedToken.test(authorization.substring(7)))) {
            return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", challenge != null ? challenge
                    : "CitrixAuth realm=\"Store\", reason=\"token\", location=\"" + base() + "/auth\"");
        }
        switch (path.split("\\?")[0]) {
            case "/mam/serverinfo":
                return xml("<serverInfo><clientProperty name=\"ENABLE_FIPS_MODE\" value=\"false\"/>"
                        + "<enrollmentConfig name=\"AthenaAuthDomain\" value=\"corp\"/>"
                        + "<enrollmentConfig name=\"StoreURL\" value=\"" + (storeUrl != null ? storeUrl : base() + "/store") + "\"/>"
                        + "<enrollmentConfig name=\"AppcURL\" value=\"" + base() + "/gateway\"/></serverInfo>");
            case "/mam/discovery":
                return xml("<Discovery><Services><Service type=\"store\"><SRID>s1</SRID><Name>Store</Name><Address>" + base()
                        + "/store/discovery</Address><Gateways/></Service></Services><End-point>" + base()
                        + "/mam/endpoints</End-point><ServerID>mam-1</ServerID></Discovery>");
            case "/mam/endpoints":
                StringBuilder endpoints = new StringBuilder("<endpoints>");
                for (String name : new String[] {"accounts", "workspaceAccounts", "resources", "policies"}) {
                    endpoints.append("<endpoint name=\"").append(name).append("\" url=\"").append(base()).append("/mam/").append(name).append("\"/>");
                }
                return xml(endpoints.append("</endpoints>").toString());
            case "/mam/accounts":
            case "/mam/workspaceAccounts":
                return xml("<accounts><account id=\"a1\" name=\"Corp\" description=\"\" published=\"true\" contentHash=\"\">"
                        + "<details updaterType=\"mam\"><property name=\"DeviceRegistrationServiceV1\" value=\"" + base()
                        + "/mam/devices\"/><service type=\"STORE\" srid=\"s1\" name=\"Store\" discoveryUrl=\"" + base()
                        + "/store/discovery\"/><service type=\"VPN\" srid=\"g1\" name=\"Gateway\" discoveryUrl=\"" + base()
                        + "/gateway\"><property name=\"ENABLE_FIPS_MODE\" value=\"" + fipsMode + "\"/></service>"
                        + "</details></account></accounts>");
            case "/mam/devices/register":
                String id = UUID.randomUUID().toString();
                registeredDevices.put(id, request.getBody().readUtf8());
                return new MockResponse().setResponseCode(200).setBody(id);
            case "/mam/devices/unregister":
                String device = request.getBody().readUtf8();
                return new MockResponse().setResponseCode(registeredDevices.remove(device) != null ? 200 : 404);
            case "/mam/resources":
                return xml("<resources><resource><id>app-1</id><title>Browser</title><properties>"
                        + "<property propertyId=\"MamBundleID\"><value>" + appPackage + "</value></property>"
                        + "</properties></resource></resources>");
            case "/mam/policies":
                return xml(policies);
            default:
                return new MockResponse().setResponseCode(404);
        }
    }
}

package com.pelvaro.sdk.mamservices.implementation;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.AccountsDoc;
import com.pelvaro.sdk.mamservices.api.DiscoveryDoc;
import com.pelvaro.sdk.mamservices.api.EndpointsDoc;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.api.MAMServicesCallback;
import com.pelvaro.sdk.mamservices.api.MAMServicesResponse;
import com.pelvaro.sdk.mamservices.api.ResourcesDoc;
import com.pelvaro.sdk.mamservices.api.ServerInfoDoc;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.services.NetworkService;
import com.pelvaro.sdk.mamservices.implementation.services.UserAgent;
import com.pelvaro.sdk.mamservices.implementation.services.XmlDocumentLoader;
import com.pelvaro.sdk.mamservices.implementation.services.account.AccountsDocParser;
import com.pelvaro.sdk.mamservices.implementation.services.device.DeviceRegistrationService;
import com.pelvaro.sdk.mamservices.implementation.services.discovery.DiscoveryDocParser;
import com.pelvaro.sdk.mamservices.implementation.services.resources.ResourcesDocParser;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;
import com.pelvaro.sdk.mamservices.model.NetworkServicesClient;
import com.pelvaro.sdk.mamservices.model.NetworkServicesRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The MAM server's services over HTTPS at the server's FQDN (a setting). The server's info and
 * discovery documents are at /mam/serverinfo and /mam/discovery; the discovery names the
 * endpoints document, whose services (accounts, workspaceAccounts, resources, policies,
 * devicecheck, staticket, vpn, sharefile token and connector) are then called with the service
 * token. A 401 answer becomes a MAMServicesException with the challenge; a call with a callback
 * runs in the background and answers through it, one without answers at once.
 */
public class MAMServicesImpl implements MAMServices {

    private static final Logger logger = Logger.getLogger("MAMServices");

    private final Context context;
    private final String serverFQDN;
    private final EnrollmentConfig config;
    private final AppState appState = new AppState();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private DeviceState deviceState = DeviceState.UNKNOWN;
    private long lastDeviceCheckTime;
    private OkHttpClient okHttpClient = new OkHttpClient();
    private String userAgent = UserAgent.getUserAgent(true);
    private NetworkServicesClient networkServicesClient;

    MAMServicesImpl(Context context, String fqdn) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.serverFQDN = fqdn == null ? "" : fqdn;
        this.config = EnrollmentConfig.load(this.context);
        networkServicesClient = new NetworkServicesClient(okHttpClient, userAgent);
    }

    private MAMServicesResponse run(MAMServicesCallback callback, Callable<MAMServicesResponse> work) {
        if (callback == null) {
            try {
                return work.call();
            } catch (MAMServicesException e) {
                throw e;
            } catch (Exception e) {
                throw new MAMServicesException(e);
            }
        }
        executor.execute(() -> {
            MAMServicesResponse response;
            try {
                response = work.call();
            } catch (Exception e) {
                response = new MAMServicesResponse(e);
            }
            callback.onComplete(response);
        });
        return null;
    }

    private URL url(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusMalformedUrlException);
        }
    }

    /** The answer's body; a 401 is the server asking for authentication. */
    private byte[] call(String service, URL url, String token, RequestBody body) throws IOException {
        NetworkServicesRequest request = new NetworkServicesRequest(url);
        request.setAuthToken(token);
        request.setRequestBody(body);
        try (Response response = new NetworkService(service).execute(this, networkServicesClient, request)) {
            return answer(response, url);
        }
    }

    private byte[] answer(Response response, URL url) throws IOException {
        if (response.code() == 401) {
            throw new MAMServicesException(response.header("WWW-Authenticate"), config.getCitrixStoreURL(), url.toString());
        }
        if (!response.isSuccessful() || response.body() == null) {
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse);
        }
        return response.body().bytes();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new java.util.ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                list.add((Element) node);
            }
        }
        return list;
    }

    private static MAMServicesResponse with(Object data) {
        MAMServicesResponse response = new MAMServicesResponse((Throwable) null);
        response.setDataObject(data);
        return response;
    }

    @Override
    public boolean waitForAsyncAvailability(long timeout) {
        return true;
    }

    @Override
    public boolean pushState(Context context) {
        return config.save(context);
    }

    @Override
    public boolean syncState(Context context) {
        return EnrollmentConfig.load(context) != null;
    }

    @Override
    public URL getServiceEndpointURL(String serviceName) {
        EndpointsDoc.Endpoint endpoint = config.getEndpoints().get(serviceName);
        if (endpoint == null) {
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse);
        }
        return endpoint.getEndpointUrl();
    }

    @Override
    public AppState getAppState() {
        return appState;
    }

    @Override
    public DeviceState getDeviceState() {
        return deviceState;
    }

    @Override
    public String getServerFQDN() {
        return serverFQDN;
    }

    @Override
    public long getLastDeviceCheckTime() {
        return lastDeviceCheckTime;
    }

    @Override
    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    @Override
    public void setOkHttpClient(OkHttpClient client) {
        okHttpClient = client;
        networkServicesClient = new NetworkServicesClient(client, userAgent);
    }

    @Override
    public NetworkServicesClient getNetworkServicesClient() {
        return networkServicesClient;
    }

    @Override
    public void setNetworkServicesClient(NetworkServicesClient client) {
        networkServicesClient = client;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public void setUserAgent(String ua) {
        userAgent = ua;
        networkServicesClient = new NetworkServicesClient(okHttpClient, ua);
    }

    @Override
    public EnrollmentConfig getEnrollmentConfig() {
        return config;
    }

    /**
     * With a callback the enrollment runs as its task and answers through it; without one (a retry
     * after an auth challenge, already in the background) its steps run here and the answer is
     * returned.
     */
    @Override
    public MAMServicesResponse enroll(Context context, String token, String fqdn, MAMServicesCallback cb) {
        EnrollmentArgs args = new EnrollmentArgs();
        args.token = token;
        args.deviceToken = config.getDeviceToken();
        args.context = this.context;
        EnrollmentAsyncTask task = new EnrollmentAsyncTask(this);
        if (cb != null) {
            args.callback = cb;
            task.execute(args);
            return null;
        }
        final MAMServicesResponse[] answer = new MAMServicesResponse[1];
        args.callback = response -> answer[0] = response;
        task.doInBackground(args);
        task.onPostExecute(null);
        return answer[0];
    }

    @Override
    public MAMServicesResponse unenroll(Context context, String token, String deviceId, MAMServicesCallback cb) {
        return run(cb, () -> {
            if (config.getDeviceDeregistrationUrl() != null) {
                call("DeviceDeregistration", url(config.getDeviceDeregistrationUrl()), token,
                        RequestBody.create(MediaType.parse("text/plain"), deviceId == null ? "" : deviceId));
            }
            config.onUnenroll();
            config.save(this.context);
            return new MAMServicesResponse(config);
        });
    }

    @Override
    public MAMServicesResponse authenticateToOnPremNetscaler(String token, String gatewayUrl, MAMServicesCallback cb) {
        return run(cb, () -> {
            byte[] cookie = call("VpnService", getServiceEndpointURL("vpn"), token,
                    RequestBody.create(MediaType.parse("text/plain"), gatewayUrl));
            return with(new MAMServicesResponse.AAACCookieDoc(new String(cookie, StandardCharsets.UTF_8).trim()));
        });
    }

    @Override
    public MAMServicesResponse getDiscoveryDoc(String token, MAMServicesCallback cb) {
        return run(cb, () -> {
            byte[] body = call("Discovery", url("https://" + serverFQDN + "/mam/discovery"), token, null);
            DiscoveryDoc doc = DiscoveryDocParser.parse(new ByteArrayInputStream(body));
            config.setEndPointServicesUrl(doc.endPointServiceUrl);
            if (config.getCitrixStoreURL() == null && doc.getFirstStoreURL() != null) {
                config.setCitrixStoreURL(doc.getFirstStoreURL().toString());
            }
            return with(doc);
        });
    }

    @Override
    public MAMServicesResponse getServerInfoDoc(String token, MAMServicesCallback cb) {
        return run(cb, () -> {
            byte[] body = call("ServerInfo", url("https://" + serverFQDN + "/mam/serverinfo"), token, null);
            Element root = XmlDocumentLoader.load(new ByteArrayInputStream(body)).getDocument().getDocumentElement();
            ServerInfoDoc doc = new ServerInfoDoc();
            for (Element property : children(root, "clientProperty")) {
                doc.putClientPropertyValue(property.getAttribute("name"), property.getAttribute("value"));
            }
            for (Element value : children(root, "enrollmentConfig")) {
                doc.putEnrollmentConfigValue(value.getAttribute("name"), value.getAttribute("value"));
            }
            doc.copyClientProperties(config.getClientProperties());
            config.setAthenaAuthDomain(doc.getEnrollmentConfigValue("AthenaAuthDomain"));
            config.setCitrixStoreURL(doc.getEnrollmentConfigValue("StoreURL"));
            config.setAppcUrl(doc.getEnrollmentConfigValue("AppcURL"));
            return with(doc);
        });
    }

    @Override
    public MAMServicesResponse getResourcesDoc(String token, String deviceAttestationBlob, MAMServicesCallback cb) {
        return run(cb, () -> {
            byte[] body = call("Resources", getServiceEndpointURL("resources"), token, null);
            ResourcesDoc doc = ResourcesDocParser.parse(new ByteArrayInputStream(body));
            List<Resource> mine = doc.getResouresByPackageName(context.getPackageName());
            if (!mine.isEmpty()) {
                appState.setAppResourceId(mine.get(0).id);
            }
            return with(doc);
        });
    }

    private AccountsDoc accounts(String service, String token) throws IOException {
        byte[] body = call(service, getServiceEndpointURL(service), token, null);
        AccountsDoc doc = AccountsDocParser.parse(new ByteArrayInputStream(body));
        URL registration = doc.getDeviceRegistrationUrl("/register");
        if (registration != null) {
            config.setDeviceRegistrationUrl(registration.toString());
            config.setDeviceDeregistrationUrl(doc.getDeviceRegistrationUrl("/unregister").toString());
        }
        doc.copyClientProperties(config.getClientProperties());
        if (doc.getEnableFipsMode() != null) {
            config.getClientProperties().put("ENABLE_FIPS_MODE", doc.getEnableFipsMode());
        }
        return doc;
    }

    @Override
    public MAMServicesResponse getAccountsDoc(String token, MAMServicesCallback cb) {
        return run(cb, () -> with(accounts("accounts", token)));
    }

    @Override
    public MAMServicesResponse getWorkspaceAccountsDoc(String token, MAMServicesCallback cb) {
        return run(cb, () -> {
            AccountsDoc doc = accounts("workspaceAccounts", token);
            AccountsDoc.OidcConfiguration oidc = doc.getOidcConfiguration();
            if (oidc != null) {
                config.setOidcAthenaClientId(oidc.getOidcAthenaClientId());
                config.setOidcDiscoveryEndpoint(oidc.getOidcDiscoveryEndpoint());
            }
            return with(doc);
        });
    }

    @Override
    public MAMServicesResponse getSTATicket(String token, String tokenId, String sessionId, MAMServicesCallback cb) {
        return run(cb, () -> {
            byte[] body = call("STATicket", getServiceEndpointURL("staticket"), token, null);
            return with(new MAMServicesResponse.STATicketDoc(new String(body, StandardCharsets.UTF_8).trim()));
        });
    }

    @Override
    public MAMServicesResponse getSharefileToken(String token, String ownedApps, MAMServicesCallback cb) {
        return run(cb, () -> with(new String(call("ShareFileToken",
                getServiceEndpointURL(EndpointsDoc.ENDPOINT_SHAREFILE_TOKEN_SERVICE), token, null), StandardCharsets.UTF_8)));
    }

    @Override
    public MAMServicesResponse getSharefileConnector(String token, String ownedApps, String deviceIntuneId, MAMServicesCallback cb) {
        return run(cb, () -> with(new String(call("ShareFileConnector",
                getServiceEndpointURL(EndpointsDoc.ENDPOINT_SHAREFILE_CONNECTOR_SERVICE), token, null), StandardCharsets.UTF_8)));
    }

    @Override
    public MAMServicesResponse getPoliciesDoc(String token, String packageId, String deviceIntuneMAMId, MAMServicesCallback cb) {
        return run(cb, () -> {
            URL url = url(getServiceEndpointURL("policies") + "?app=" + context.getPackageName());
            Policies policies = new Policies();
            policies.parse(new String(call("Policies", url, token, null), StandardCharsets.UTF_8));
            return with(policies);
        });
    }

    @Override
    public MAMServicesResponse getDeviceCheck(String token, String packageId, String deviceIntuneMAMId, MAMServicesCallback cb) {
        return run(cb, () -> {
            byte[] body = call("DeviceCheck", getServiceEndpointURL("devicecheck"), token, null);
            deviceState = DeviceState.fromString(new String(body, StandardCharsets.UTF_8).trim());
            lastDeviceCheckTime = System.currentTimeMillis();
            return with(deviceState);
        });
    }

    @Override
    public MAMServicesResponse registerDevice(String token, String deviceId, MAMServicesCallback cb) {
        return run(cb, () -> {
            if (config.getDeviceRegistrationUrl() == null) {
                throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse);
            }
            URL url = url(config.getDeviceRegistrationUrl());
            DeviceRegistrationService service = new DeviceRegistrationService(context, "DeviceRegistration");
            service.setServerFQDN(serverFQDN);
            NetworkServicesRequest request = new NetworkServicesRequest(url);
            request.setAuthToken(token);
            try (Response response = service.execute(this, networkServicesClient, request)) {
                config.setDeviceId(new String(answer(response, url), StandardCharsets.UTF_8).trim());
            }
            logger.info("Device registered");
            return new MAMServicesResponse(config);
        });
    }

    @Override
    public MAMServicesResponse unregisterDevice(String token, String deviceId, MAMServicesCallback cb) {
        return unenroll(context, token, deviceId, cb);
    }

    @Override
    public MAMServicesResponse getEndpointsDoc(String token, MAMServicesCallback cb) {
        return run(cb, () -> {
            if (config.getEndPointServicesUrl() == null) {
                throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument);
            }
            byte[] body = call("Endpoints", url(config.getEndPointServicesUrl()), token, null);
            Element root = XmlDocumentLoader.load(new ByteArrayInputStream(body)).getDocument().getDocumentElement();
            EndpointsDoc doc = new EndpointsDoc();
            for (Element endpoint : children(root, "endpoint")) {
                doc.addEndpoint(endpoint.getAttribute("name"), new EndpointsDoc.Endpoint(endpoint.getAttribute("url")));
            }
            config.getEndpoints().putAll(doc.getEndpoints());
            return with(doc);
        });
    }
}

package com.pelvaro.sdk.mamservices.model;

import java.net.URL;

import okhttp3.RequestBody;

/**
 * One request to the MAM server: its URL (and the service's URL, and the complete URL finally
 * called), the body (none for a GET), the device token header and the content type.
 */
public class NetworkServicesRequest {

    private URL url;
    private URL serviceUrl;
    private URL completeUrl;
    private RequestBody requestBody;
    private String deviceToken;
    private String contentType;
    private String authToken;

    public NetworkServicesRequest(URL url) {
        this.url = url;
    }

    public URL getUrl() { return url; }
    public void setUrl(URL url) { this.url = url; }
    public URL getServiceUrl() { return serviceUrl; }
    public void setServiceUrl(URL serviceUrl) { this.serviceUrl = serviceUrl; }
    public URL getCompleteUrl() { return completeUrl; }
    public void setCompleteUrl(URL completeUrl) { this.completeUrl = completeUrl; }
    public RequestBody getRequestBody() { return requestBody; }
    public void setRequestBody(RequestBody requestBody) { this.requestBody = requestBody; }
    public String getDeviceToken() { return deviceToken; }
    public void setDeviceToken(String deviceToken) { this.deviceToken = deviceToken; }
    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    /** The service token (bearer) the call is made with; null for none. */
    public String getAuthToken() { return authToken; }
    public void setAuthToken(String authToken) { this.authToken = authToken; }

    @Override
    public String toString() {
        return "NetworkServicesRequest: " + completeUrl;
    }
}

/*
 * Sends one service request through a NetworkServicesClient. execute first fills in any request
 * body or service URL the caller left unset, then asks the getCompleteUrl hook for the final URL.
 * It then passes the request to the client and returns the raw response. Subclasses adjust the
 * request by overriding the two hooks, or by overriding execute and populating the request before
 * calling it.
 */
package com.pelvaro.sdk.mamservices.implementation.services;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.model.NetworkServicesClient;
import com.pelvaro.sdk.mamservices.model.NetworkServicesRequest;

import java.io.IOException;
import java.net.URL;

import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkService {

    protected String serviceId;
    protected Logger logger;

    public NetworkService(String serviceId) {
        this.logger = Logger.getLogger(serviceId);
        this.serviceId = serviceId;
    }

    /**
     * Returns the complete URL for the request. Invoked by 'execute' after the request body
     * and the service URL have been set.
     * <p>
     * Subclasses should override this method to provide a custom implementation
     */
    protected URL getCompleteUrl(MAMServices mamServices, NetworkServicesRequest networkServicesRequest){
    	// By default the complete URL is the request's own URL, unchanged; mamServices is not
    	// consulted.
    	URL completeUrl = networkServicesRequest.getUrl();
    	logger.exit("getCompleteUrl", completeUrl);
        return completeUrl;
    }

    /**
     * Default hook that supplies no body, so the request keeps a null body unless a subclass
     * overrides this or the caller sets one.
     */
    protected RequestBody createRequestBody() {
        return null;
    }

    public Response execute(MAMServices mamServices, NetworkServicesClient networkServicesClient, NetworkServicesRequest networkServicesRequest) {
    	logger.enter("getService", networkServicesRequest);
        // A body already on the request wins, so a subclass that sets its own body before calling
        // this keeps it.
        if (networkServicesRequest.getRequestBody() == null) {
            networkServicesRequest.setRequestBody(createRequestBody());
        }
        if (networkServicesRequest.getServiceUrl() == null) {
            networkServicesRequest.setServiceUrl(networkServicesRequest.getUrl());
        }
        
        // This runs after the body and service URL are filled in, so an override of getCompleteUrl
        // can rely on both.
        networkServicesRequest.setCompleteUrl(getCompleteUrl(mamServices, networkServicesRequest));
        Response response;
        try {
        	response = networkServicesClient.getResponse(networkServicesRequest);
			logger.exit("getService", response);
			return response;
		} catch (IOException e) {
			logger.error("IOException thrown: " + e.getMessage(), e);
			// The IOException is rethrown as a MAMServicesException carrying the original as
			// cause. Because execute declares no checked exceptions, that type is unchecked and
			// propagates to the caller.
			throw new MAMServicesException("IOException thrown: " + e.getMessage(), e);
		}        
    }
}

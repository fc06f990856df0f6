package com.pelvaro.sdk.appcore.api;

import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.mamservices.api.ResourcesDoc;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;

import java.util.HashMap;

/**
 * What a MAM SDK call produced: an exception (failure), or the enrollment config, policies,
 * resources, client properties, gateway cookie and auth token, or STA ticket it fetched.
 */
public class MamSdkResults {
    public MamSdkException mamSdkException;
    public EnrollmentConfig enrollmentConfig;
    public Policies policies;
    public ResourcesDoc resources;
    public HashMap<String, String> properties;
    public String aaacCookie;
    public String gatewayAuthToken;
    public String staTicket;
}

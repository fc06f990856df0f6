/*
 * Carries the security token, device token, progress callback and Android context that an
 * enrollment run reads, and formats them for logging.
 */
package com.pelvaro.sdk.mamservices.implementation;

import android.content.Context;

import com.pelvaro.sdk.mamservices.api.MAMServicesCallback;

/**
 Enrollment Arguments
 */
public class EnrollmentArgs {
    /**
     Security Token
     */
    public String token;
    /**
     Device Token
     */
    public String deviceToken;
    /**
     MAMServices Callback
     */
    public MAMServicesCallback callback;
    /**
     Application Context
     */
    public Context context;

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("EnrollmentArgs: ");
        b.append("token=");
        // The token value is masked: "{...}" if set, "null" if not. The device token prints as-is,
        // with no trailing separator. Example: token "abc" and deviceToken null gives
        // "EnrollmentArgs: token={...}, deviceToken=null".
        b.append( (token==null) ? "null, " : "{...}, ");
        b.append("deviceToken=");
        b.append(deviceToken);

        return b.toString();
    }
}

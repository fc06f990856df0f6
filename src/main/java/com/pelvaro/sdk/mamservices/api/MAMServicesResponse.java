package com.pelvaro.sdk.mamservices.api;

import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;

/**
 * The answer of a MAM server call: an error, or the enrollment config, or the document the call
 * fetched (its data object: policies, resources, accounts, an STA ticket, a gateway cookie, or a
 * service token).
 */
public class MAMServicesResponse {

    /** An STA ticket the server issued. */
    public static class STATicketDoc {
        public String staTicket;

        public STATicketDoc(String staTicket) {
            this.staTicket = staTicket;
        }
    }

    /** The gateway session cookie the server got for the app. */
    public static class AAACCookieDoc {
        public String aaacCookie;

        public AAACCookieDoc(String aaacCookie) {
            this.aaacCookie = aaacCookie;
        }
    }

    private final MAMServicesException exception;
    private final EnrollmentConfig enrollmentConfig;
    private Object dataObject;

    public MAMServicesResponse(Throwable error) {
        exception = error == null ? null
                : error instanceof MAMServicesException ? (MAMServicesException) error : new MAMServicesException(error);
        enrollmentConfig = null;
    }

    public MAMServicesResponse(EnrollmentConfig enrollmentConfig) {
        exception = null;
        this.enrollmentConfig = enrollmentConfig;
    }

    public MAMServicesException getMamServicesException() {
        return exception;
    }

    public EnrollmentConfig getEnrollmentConfig() {
        return enrollmentConfig;
    }

    public Object getDataObject() {
        return dataObject;
    }

    public void setDataObject(Object dataObject) {
        this.dataObject = dataObject;
    }

    private <T> T data(Class<T> type) {
        return type.isInstance(dataObject) ? type.cast(dataObject) : null;
    }

    public Policies getPoliciesDoc() {
        return data(Policies.class);
    }

    public ResourcesDoc getResourcesDoc() {
        return data(ResourcesDoc.class);
    }

    public AccountsDoc getAccountsDoc() {
        return data(AccountsDoc.class);
    }

    public STATicketDoc getSTATicketDoc() {
        return data(STATicketDoc.class);
    }

    public AAACCookieDoc getAAACCookieDoc() {
        return data(AAACCookieDoc.class);
    }
}

/*
 * Carries the outcome of one token request in one of two shapes. The first constructor holds a
 * status with a token or an exception and leaves the response fields null. The second constructor
 * fixes the status to FAILURE_RESPONSE and holds only the server response and its bodies.
 * getStatus therefore tells which getters are filled.
 */
package com.pelvaro.sdk.auth.model;

import com.pelvaro.sdk.auth.exception.AuthenticationException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The outcome of a token request: its status, and the token or the exception; or, for a failed
 * server answer, the response with its body and error body.
 */
public class AuthResult {

    public enum AuthResultStatus { SUCCESS, FAILURE, CANCELLED, CANCELLED_APP_IN_BACKGROUND, FAILURE_RESPONSE }

    private final AuthResultStatus status;
    private final SecondaryToken token;
    private final AuthenticationException exception;
    private final Response response;
    private final ResponseBody responseBody;
    private final ResponseBody errorBody;

    public AuthResult(AuthResultStatus status, SecondaryToken token, AuthenticationException exception) {
        this.status = status;
        this.token = token;
        this.exception = exception;
        this.response = null;
        this.responseBody = null;
        this.errorBody = null;
    }

    /**
     * This shape holds no token or exception. The bodies are kept without being read.
     */
    public AuthResult(Response response, ResponseBody responseBody, ResponseBody errorBody) {
        this.status = AuthResultStatus.FAILURE_RESPONSE;
        this.token = null;
        this.exception = null;
        this.response = response;
        this.responseBody = responseBody;
        this.errorBody = errorBody;
    }

    public AuthResultStatus getStatus() { return status; }
    public SecondaryToken getToken() { return token; }
    public AuthenticationException getException() { return exception; }
    public Response getResponse() { return response; }
    public ResponseBody getResponseBody() { return responseBody; }
    public ResponseBody getErrorBody() { return errorBody; }

    @Override
    public String toString() {
        // The token text is never printed; only {...} shows that one is present. The exception is
        // appended through its own toString.
        return "AuthResult: " + status + (token != null ? " token={...}" : "") + (exception != null ? " " + exception : "");
    }
}

/*
 * Declares the four gateway sign-in steps. Each step works on one AuthSession, reports its outcome
 * as an AuthResult2 and may fail with IOException.
 */
package com.pelvaro.sdk.appcore.auth;

import com.pelvaro.sdk.appcore.config.AuthResult2;
import com.pelvaro.sdk.appcore.session.AuthSession;

import java.io.IOException;

/**
 * The steps of a gateway sign-in.
 */
public interface AuthHandler {

    AuthResult2 checkSetClient(AuthSession authSession) throws IOException;

    AuthResult2 fetchConfig(AuthSession authSession) throws IOException;

    AuthResult2 login(AuthSession authSession) throws IOException;

    AuthResult2 oauthLogin(AuthSession authSession) throws IOException;
}

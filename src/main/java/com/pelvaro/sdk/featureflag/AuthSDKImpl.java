/*
 * Implements AuthSDK by passing each call to a static method of TokenProviderService; the four
 * token methods add null checks, enter and exit logging, and wrap service exceptions in
 * AuthenticationException. Every token response goes through handleResult, which turns the Result
 * subtype into an AuthResult with a status, whether a sync call returns it or the service delivers
 * it to the lambda given by an async call. Async callers get that AuthResult through their
 * AuthCallback. Sync callers pass a null callback and receive it as the return value. The class
 * keeps no instance state; only the static logger is shared.
 */
package com.pelvaro.sdk.featureflag;

import com.pelvaro.authmanagerlite.TokenProviderService;
import com.pelvaro.authmanagerlite.data.Result;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.StoreInfo;
import com.pelvaro.authmanagerlite.userinfo.contracts.ActiveStoreCallback;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthCallback;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.pelvaro.sdk.auth.model.SecondaryToken;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback;

import io.reactivex.Observable;

public class AuthSDKImpl extends AuthSDK {
    private static final Logger logger = Logger.getLogger("AuthSDKImpl");

    @Override
    public void cleanDatabaseImpl() {
        TokenProviderService.cleanDatabase();
    }

    /**
     * Makes the same TokenProviderService call as getAuthTypeForStoreUrlImpl below.
     */
    @Override
    public String getAMLStoreTypeImpl(String accountUrl) {
        return TokenProviderService.getAuthTypeForStoreUrl(accountUrl);
    }

    @Override
    public StoreInfo getActiveStoreInfoFromCWALegacyImpl() {
        return TokenProviderService.getActiveStoreInfoFromCWALegacy();
    }

    @Override
    public Observable<StoreInfo> getActiveStoreInfoImpl() {
        return TokenProviderService.getActiveStoreInfo();
    }

    @Override
    public void getActiveStoreUrlAsyncImpl(ActiveStoreCallback storeCallback) {
        TokenProviderService.getActiveStoreUrlAsync(storeCallback);
    }

    @Override
    public String getActiveStoreUrlSyncImpl() {
        return TokenProviderService.getActiveStoreUrlSync();
    }

    @Override
    public void getAuthTypeForStoreUrlAsyncImpl(
            String accountUrl,
            CtxStoreAuthTypeCallback storeAuthTypeCallback) {
        TokenProviderService.getAuthTypeForStoreUrlAsync(accountUrl, storeAuthTypeCallback);
    }

    @Override
    public String getAuthTypeForStoreUrlImpl(String accountUrl) {
        return TokenProviderService.getAuthTypeForStoreUrl(accountUrl);
    }

    @Override
    public String getSSOTokensImpl(String domain) {
        return TokenProviderService.getSSOTokens(domain);
    }

    @Override
    public void getTokenAsyncImpl(AuthRequest authRequest, AuthCallback authCallback)
            throws AuthenticationException {

        logger.enter("getTokenAsync", authRequest);

        // The check sits before the try block, so a null argument escapes as
        // IllegalArgumentException rather than AuthenticationException, and the exit log in
        // finally is not written for it.
        if (authRequest == null || authCallback == null) {
            throw new IllegalArgumentException("AuthRequest or AuthCallback cannot be null.");
        }

        try {
            // The service gets a lambda rather than the callback itself, so the raw Result is
            // mapped by handleResult before authCallback sees it; the catch below covers only what
            // this call throws before returning, not a result delivered to the lambda after it
            // returns.
            TokenProviderService.getTokenForRequestAsync(
                    authRequest.getTokenRequestParams(),
                    result -> handleResult(result, authCallback));
        } catch (Exception e) {
            // Catch any Exception thrown from AuthManLite
            logger.error("Exception thrown from getTokenAsync.", e);
            throw new AuthenticationException("Failed to authenticateAsync with AuthManLite", e);
        } finally {
            logger.exit("getTokenAsync");
        }
    }

    @Override
    public void getTokenOfflineAsyncImpl(AuthRequest authRequest, AuthCallback authCallback)
            throws AuthenticationException {

        logger.enter("getTokenOfflineAsync", authRequest);

        if (authRequest == null || authCallback == null) {
            throw new IllegalArgumentException(
                    "Context or auth request or auth callback cannot be null.");
        }

        try {
            // Same flow as getTokenAsyncImpl, but using the offline variant of the service call.
            TokenProviderService.getTokenForRequestOfflineAsync(
                    authRequest.getTokenRequestParams(),
                    result -> handleResult(result, authCallback));
        } catch (Exception e) {
            logger.error("Exception thrown from getTokenOfflineAsync.", e);
            throw new AuthenticationException(
                    "Failed to authenticateOfflineAsync with AuthManLite", e);
        } finally {
            logger.exit("getTokenOfflineAsync");
        }
    }

    @Override
    public AuthResult getTokenSyncImpl(AuthRequest authRequest) throws AuthenticationException {
        logger.enter("getTokenSync", authRequest);

        if (authRequest == null) {
            throw new IllegalArgumentException("AuthRequest cannot be null.");
        }

        // Declared outside the try so the finally block can log it; it is still null there when
        // the service call or handleResult throws.
        AuthResult authResult = null;
        try {
            Result<RequestTokenResponse> tokenResult =
                    (TokenProviderService.getTokenForRequestSync(
                            authRequest.getTokenRequestParams()));

            // With a null callback, handleResult only builds and returns the AuthResult without
            // invoking anything.
            authResult = handleResult(tokenResult, null);
            return authResult;
        } catch (Exception e) {
            logger.error("Exception thrown from getTokenSync.", e);
            throw new AuthenticationException("Failed to getTokenSync with AuthManLite", e);
        } finally {
            logger.exit("getTokenSync", authRequest, authResult);
        }
    }

    @Override
    public AuthResult getTokenSyncWithSanitizedAuthChallengeImpl(AuthRequest authRequest)
            throws AuthenticationException {
        logger.enter("getTokenSyncWithSanitizedAuthChallengeImpl", authRequest);

        if (authRequest == null) {
            throw new IllegalArgumentException("AuthRequest cannot be null.");
        }

        AuthResult authResult = null;
        try {
            // Differs from getTokenSyncImpl only in the service method called; result mapping and
            // exception wrapping are the same.
            Result<RequestTokenResponse> tokenResult =
                    (TokenProviderService.getTokenForRequestWithSanitizedAuthChallengeSync(
                            authRequest.getTokenRequestParams()));

            authResult = handleResult(tokenResult, null);
            return authResult;
        } catch (Exception e) {
            logger.error("Exception thrown from getTokenForRequestWithSanitizedAuthChallengeSync.",
                    e);
            throw new AuthenticationException("Failed to getTokenSyncWithSanitizedAuthChallengeImpl"
                    + " with AuthManLite", e);
        } finally {
            logger.exit("getTokenSyncWithSanitizedAuthChallengeImpl", authRequest, authResult);
        }

    }

    /**
     * Chains two service calls: the URL's auth type is looked up first, then that type is tested
     * for support.
     */
    @Override
    public boolean isAMLSupportedForStoreUrlImpl(String accountUrl) {
        String authType = TokenProviderService.getAuthTypeForStoreUrl(accountUrl);
        return TokenProviderService.isAuthTypeSupported(authType);
    }

    @Override
    public boolean isAuthTypeSupportedImpl(String authType) {
        return TokenProviderService.isAuthTypeSupported(authType);
    }

    @Override
    public void logoutImpl(String accountUrl) {
        TokenProviderService.logout(accountUrl);
    }

    @Override
    public void offlineLogoutImpl(String accountUrl) {
        TokenProviderService.offlineLogout(accountUrl);
    }

    @Override
    public void onAuthDomainChangedImpl(String domain) {
        TokenProviderService.onAuthDomainChanged(domain);
    }

    @Override
    public void setActiveStoreUrlImpl(String accountUrl) {
        TokenProviderService.setActiveStoreUrl(accountUrl);
    }

    @Override
    public boolean setSSOTokensImpl(String ssoTokens) {
        return TokenProviderService.setSSOTokens(ssoTokens);
    }

    /**
     * Exactly one branch below matches the Result subtype and sets the status plus one of a token,
     * a throwable or a finished AuthResult; the shared steps after the branches fill in whatever
     * is still missing and then invoke the callback if one was given.
     */
    public static AuthResult handleResult(
            Result<RequestTokenResponse> responseResult, AuthCallback authCallback) {

        logger.enter("handleResult", responseResult);

        SecondaryToken secondaryToken = null;
        AuthenticationException authException = null;
        // Starting status; the unknown-type branch keeps it, so an unrecognised Result is reported
        // as FAILURE.
        AuthResult.AuthResultStatus authResultStatus = AuthResult.AuthResultStatus.FAILURE;
        AuthResult authResult = null;

        Throwable throwable = null;

        if (responseResult instanceof Result.Success) {
            RequestTokenResponse requestTokenResponse =
                    ((Result.Success<RequestTokenResponse>)responseResult).getData();

            // Only this branch sets secondaryToken; every other branch leaves it null.
            secondaryToken = new SecondaryToken(requestTokenResponse.getToken());
            authResultStatus = AuthResult.AuthResultStatus.SUCCESS;

        } else if (responseResult instanceof Result.Failure) {
            Result.Failure<RequestTokenResponse> result =
                    (Result.Failure<RequestTokenResponse>) responseResult;

            throwable = result.getThrowable();
            authResultStatus = AuthResult.AuthResultStatus.FAILURE;

        } else if (responseResult instanceof Result.Cancelled) {
            Result.Cancelled<RequestTokenResponse> result =
                    (Result.Cancelled<RequestTokenResponse>) responseResult;

            throwable = result.getThrowable();
            authResultStatus = AuthResult.AuthResultStatus.CANCELLED;

        } else if (responseResult instanceof Result.CancelledAppInBackground) {
            Result.CancelledAppInBackground<RequestTokenResponse> result =
                    (Result.CancelledAppInBackground<RequestTokenResponse>) responseResult;

            throwable = result.getThrowable();
            authResultStatus = AuthResult.AuthResultStatus.CANCELLED_APP_IN_BACKGROUND;
        } else if (responseResult instanceof Result.FailureResponse) {
            // This branch builds the AuthResult itself from the raw response, response body and
            // error body, so the generic construction at the end is skipped, and authException
            // stays null because no throwable is read.
            Result.FailureResponse<RequestTokenResponse> result =
                    (Result.FailureResponse<RequestTokenResponse>) responseResult;

            authResultStatus = AuthResult.AuthResultStatus.FAILURE_RESPONSE;
            authResult = new AuthResult(result.getResponse(),
                    result.getResponseBody(),
                    result.getErrorBody());

        } else {
            // A null responseResult also lands here, and then getClass() throws
            // NullPointerException before any AuthResult is built.
            logger.critical("handleResult: Unknown result type!!!");
            authException = new AuthenticationException(
                    new Throwable("Unhandled response type = "
                            + responseResult.getClass().getCanonicalName()));
            authResult = new AuthResult(authResultStatus, null, authException);
        }

        // Failure, Cancelled and CancelledAppInBackground supply the throwable; for example, a
        // Failure carrying an IOException yields AuthResult(FAILURE, null, an
        // AuthenticationException wrapping that IOException). If getThrowable() returns null, no
        // exception is attached.
        if (throwable != null) {
            authException = new AuthenticationException(throwable);
        }

        // Non-null here only after the FailureResponse and unknown-type branches, which built
        // their own result.
        if (authResult == null) {
            authResult = new AuthResult(authResultStatus, secondaryToken, authException);
        }

        // The callback runs on whatever thread called handleResult, before the exit log is
        // written.
        if (authCallback != null) {
            authCallback.callback(authResult);
        }

        // authResult is non-null on every path that reaches this line.
        logger.exit("handleResult", authResult.toString());

        return authResult;
    }
}

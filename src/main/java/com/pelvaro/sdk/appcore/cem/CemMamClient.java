/*
 * Implements the MAM client interface on top of a MAMServices back end, as a single instance
 * created by getInstance that holds the device, service and gateway tokens. Each enrollment,
 * policy, resource, accounts, device-check, STA ticket and unenroll request goes through
 * getMamServicesCallback. On success a results mapper turns the response into MamSdkResults. On an
 * auth challenge, handleAuthChallenge gets a token from AuthSDK, an onGetX mapper stores it in
 * serviceToken and re-issues the request, and the outcome reaches the caller's callback. Gateway
 * authentication runs on a thread pool, either through the VPN API or through GatewayAuthHelper,
 * depending on a client property.
 */
package com.pelvaro.sdk.appcore.cem;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import citrix.java.net.URL;

import com.pelvaro.sdk.analytics.api.AnalyticsHelper;
import com.pelvaro.sdk.analytics.api.AnalyticsProvider;
import com.pelvaro.sdk.appcore.gateway.GatewayAuthHelper;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.config.AuthResult2;
import com.pelvaro.sdk.appcore.dispatch.DeviceIdentifier;
import com.pelvaro.sdk.appcore.dispatch.SdkDictionary;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.securehub.DictionaryRecord;
import com.pelvaro.sdk.appcore.securehub.SecureHubBridge;
import com.pelvaro.sdk.appcore.implementation.MamClientAuthActivity;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.AccountsDoc;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.api.MAMServicesCallback;
import com.pelvaro.sdk.mamservices.api.MAMServicesResponse;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Token fields are written from caller threads, executor tasks and auth callbacks; only
 * getInstance and authenticateToGateway are synchronized.
 */
public class CemMamClient implements IMamClient {
  private static final Logger log = Logger.getLogger("CEMMamClient");

  /**
   * Set once by getInstance; the static handleAuthChallenge reads showAuthPrompt through it, so
   * the instance must exist before any challenge is handled.
   */
  private static CemMamClient s_instance;
  private final MamSdkArgs sdkArgs;
  /**
   * Backs both the user dictionary read and written here and the object returned by
   * getDictionaryAPIs.
   */
  private final SdkDictionary dictionary = new SdkDictionary();
  private final Context appContext;

  private final MAMServices mamServices;
  /**
   * Runs gateway authentication and the not-enrolled failure callbacks, so those callbacks arrive
   * off the caller's thread.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();
  /**
   * Set only from a non-empty sdkArgs value, otherwise null; it is the enterprise id fallback in
   * enroll, the id used when enrollment is retried, and the second argument of the first STA
   * ticket request.
   */
  private String deviceToken;
  /**
   * Holds the token from the last auth challenge; each onGetX mapper overwrites it with the
   * response data object, which is null when auth failed. Requests begin with this value, which is
   * null before the first challenge.
   */
  private String serviceToken;
  /**
   * Passed back into GatewayAuthHelper.authenticate on the next call and replaced by whatever that
   * call returns.
   */
  private String gatewayAuthToken;
  /**
   * Last cookie obtained by either gateway path.
   */
  private String aaacCookie;
  /**
   * Starts true and is reset by enroll; cleared after a successful enrollment and after any
   * foreground auth attempt, so later challenges ask AuthSDK not to prompt.
   */
  private boolean showAuthPrompt = true;

  private CemMamClient(Context c, MamState newMamState, MamSdkArgs mamSdkArgs) throws MamSdkException {
    // With no args given, they are loaded from the context, and the result may still be null,
    // hence the null checks below.
    sdkArgs = (mamSdkArgs == null) ? MamSdkArgs.load(c) : mamSdkArgs;
    // Keeps an application context so the long-lived singleton does not hold on to an Activity.
    appContext = (c instanceof Application) ? c : citrix.android.content.Context.getApplicationContext(c);
    // Server FQDN precedence: a non-empty sdkArgs value wins over the MamState value, and an empty
    // string is used when neither is set; for example, state X with empty args gives X, while args
    // Y gives Y.
    String cemServerFqdn = "";

    if (newMamState != null && newMamState.cemServerFQDN != null) {
      cemServerFqdn = newMamState.cemServerFQDN;
    }
    if (sdkArgs != null) {
      if (sdkArgs.deviceToken != null && sdkArgs.deviceToken.length() > 0) {
        deviceToken = sdkArgs.deviceToken;
      }
      if (sdkArgs.cemServerFQDN != null && sdkArgs.cemServerFQDN.length() > 0) {
        cemServerFqdn = sdkArgs.cemServerFQDN;
      }
    }
    // The device token, possibly null, is put on the enrollment config before anything reads the
    // device or enterprise id.
    mamServices = MAMServices.getInstance(c, cemServerFqdn);
    mamServices.getEnrollmentConfig().setDeviceToken(deviceToken);
    MamServicesRegistry.register(mamServices);
    AnalyticsHelper.setInstance(c, AnalyticsProvider.FIREBASE);
    // Creates the user dictionary from LDAP attributes if none is stored yet.
    getUserDictionary(c);
  }

  /**
   * Arguments count only on the first call; later calls return the existing instance and ignore
   * them. If the constructor throws, s_instance stays null and the next call tries again.
   */
  public static synchronized IMamClient getInstance(Context context, MamState mamState, MamSdkArgs mamSdkArgs) {
    log.enter("getInstance");

    if (s_instance == null) {
      s_instance = new CemMamClient(context, mamState, mamSdkArgs);
    }
    return s_instance;
  }

  /**
   * Used in two roles: response to response for re-issuing a request after auth, and response to
   * MamSdkResults for the final result.
   */
  public interface ResponseMapper<V> {
    V convert(MAMServicesResponse mamServicesResponse);
  }

  /**
   * Runs once AuthSDK has answered: responseMapper re-issues the request with the new token and
   * returns its response. Any exception in that response, including a second challenge, goes to
   * onFailure without another auth attempt.
   */
  private static MAMServicesCallback getAuthChallengeCallback(final ResponseMapper<MAMServicesResponse> responseMapper, final ResponseMapper<MamSdkResults> resultsMapper, final MamSdkCallback mamSdkCallback) {
    log.enter("getAuthChallengeMAMServicesCallback");
    return mamServicesResponse -> {
      MAMServicesResponse response = responseMapper.convert(mamServicesResponse);
      if (response.getMamServicesException() == null) {
        log.debug3("AuthChallengeMAMServicesCallback: Success");
        MamSdkResults mamSdkResults = resultsMapper.convert(response);
        mamSdkCallback.onSuccess(mamSdkResults);
      } else {
        MamSdkResults mamSdkResults = new MamSdkResults();
        mamSdkResults.mamSdkException = new MamSdkException(response.getMamServicesException());
        log.warning("AuthChallengeMAMServicesCallback: Failed!", mamSdkResults.mamSdkException);
        mamSdkCallback.onFailure(mamSdkResults);
      }
    };
  }

  /**
   * Routes one asynchronous response to one of three outcomes: success through resultsMapper, an
   * auth challenge through handleAuthChallenge and a retry, or any other exception straight to
   * onFailure wrapped in MamSdkException.
   */
  private static MAMServicesCallback getMamServicesCallback(final String action,
                                                            final ResponseMapper<MAMServicesResponse> responseMapper,
                                                            final ResponseMapper<MamSdkResults> resultsMapper,
                                                            final MamSdkCallback mamSdkCallback) {
    log.enter("getMAMServicesCallback");
    return mamServicesResponse -> {
      if (mamServicesResponse.getMamServicesException() == null) {
        log.info(action + ": Success!");
        MamSdkResults mamSdkResults = resultsMapper.convert(mamServicesResponse);
        mamSdkCallback.onSuccess(mamSdkResults);

      } else if (mamServicesResponse.getMamServicesException().getAuthChallengeHeaderString() != null) {
        log.warning(action + ": auth challenge");

        MAMServicesCallback authChallengeMAMServicesCallback =
          getAuthChallengeCallback(responseMapper, resultsMapper, mamSdkCallback);
        handleAuthChallenge(mamServicesResponse.getMamServicesException(), authChallengeMAMServicesCallback);

      } else {
        log.error(action + ": Unexpected Exception", mamServicesResponse.getMamServicesException());
        MamSdkResults mamSdkResults = new MamSdkResults();
        mamSdkResults.mamSdkException = new MamSdkException(mamServicesResponse.getMamServicesException());
        mamSdkCallback.onFailure(mamSdkResults);
      }
    };
  }

  /**
   * Drives authentication by refreshing policies through the MamSdk entry point; the outcome is
   * reported to the activity as REQUEST_AUTH with RESULT_OK or RESULT_FIRST_USER, and nothing is
   * reported if no MamSdk instance is returned.
   */
  public static void startAuthSdkAuth(final MamClientAuthActivity activity) throws MamSdkException {
    log.enter("startAuthSdkAuth");
    MamSdk mamSdk = MamSdk.getInstance(activity, null);
    if (mamSdk != null) {
      // The callback handler is bound to the calling thread's Looper.
      mamSdk.refreshPolicies(activity, new Handler(Looper.myLooper()), new MamSdkCallback() {
        @Override
        public void onSuccess(MamSdkResults results) {
          log.debug3("startAuthSdkAuth: success");
          activity.handleResult(SecureHubBridge.REQUEST_AUTH, Activity.RESULT_OK, null);
        }

        @Override
        public void onFailure(MamSdkResults results) {
          log.warning("startAuthSdkAuth: failure");
          activity.handleResult(SecureHubBridge.REQUEST_AUTH, Activity.RESULT_FIRST_USER, null);
        }
      });
    }
  }

  /**
   * Builds a GET AuthRequest from the challenge header, store URL and service URL with an empty
   * user id, and always finishes by calling onComplete with either a token or an exception.
   */
  private static void handleAuthChallenge(MAMServicesException mame, final MAMServicesCallback mamServicesCallback) {
    log.enter("handleAuthChallenge");
    // A prompt is allowed only while the app is in the foreground and the instance flag is still
    // set.
    boolean showAuthPrompt = (AppUtils.isAppInForeground() && s_instance.showAuthPrompt);
    AuthRequest authRequest = AuthRequest.builder()
      .authChallengeHeaderString(mame.getAuthChallengeHeaderString())
      .storeURLString(URL.toString(mame.getStoreUrl()))
      .endpointURL(mame.getServiceUrl())
      .requestType(AuthRequest.RequestType.GET)
      .userID("")
      .showAuthPrompt(showAuthPrompt)
      .build();
    try {
      AuthSDK.getTokenAsync(authRequest, result -> {
        final String authToken;

        if (result != null) {
          if (result.getToken() != null) {
            log.debug1("Auth success!");
            authToken = result.getToken().toString();
          } else {
            log.warning("Failed to get result from auth attempt");
            authToken = null;
          }
        } else {
          log.warning("Failed to get response from auth attempt");
          authToken = null;
        }

        // Response building: a token gives a response with no exception and the token as its data
        // object, which the onGetX mappers read as serviceToken. A result without a token carries
        // the result's exception, and no result at all gets a new AuthenticationException.
        MAMServicesResponse response;
        if (authToken != null) {
          response = new MAMServicesResponse((Throwable) null);
          response.setDataObject(authToken);
        } else if (result != null) {
          response = new MAMServicesResponse(result.getException());
        } else {
          response = new MAMServicesResponse(new AuthenticationException("Failed to obtain auth token"));
        }

        // The flag is cleared before onComplete, so a request re-issued from that callback that is
        // challenged again does not prompt.
        if (AppUtils.isAppInForeground()) {
          // After an auth attempt in the foreground, further auth prompts are disabled
          s_instance.showAuthPrompt = false;
        }
        mamServicesCallback.onComplete(response);
      });
    } catch (AuthenticationException e) {
      log.warning("AuthException thrown", e);
      s_instance.showAuthPrompt = false;
      MAMServicesResponse response = new MAMServicesResponse(e);
      mamServicesCallback.onComplete(response);
    }
  }

  /**
   * The dictionary is stored under the "MDXUserDictionary" key; null means none is stored.
   */
  private Object readUserDictionary(Context context) {
    return dictionary.readDictionary(context, "MDXUserDictionary");
  }

  /**
   * Tags the returned enrollment config with the MAM_SERVICES client name and stops further auth
   * prompts; with no config in the response, the results carry no config.
   */
  private MamSdkResults onEnrollmentSuccess(MAMServicesResponse mamServicesResponse) {
    log.enter("onEnrollmentSuccess");

    final MamSdkResults results = new MamSdkResults();
    if (mamServicesResponse.getEnrollmentConfig() != null) {
      results.enrollmentConfig = mamServicesResponse.getEnrollmentConfig();
      results.enrollmentConfig.setMamClientName(MamState.MAMClientType.MAM_SERVICES.name());
    }
    showAuthPrompt = false;
    return results;
  }

  /**
   * Retry step for refreshPolicies: with a token, it fetches policies synchronously for the
   * enrolled device id; without one, it returns a failure response.
   */
  private MAMServicesResponse onGetPolicies(MAMServicesResponse rawResponse) {
    log.enter("onGetPolicies");

    serviceToken = (String) rawResponse.getDataObject();
    final MAMServicesResponse response;
    if (serviceToken != null) {
      response = mamServices.getPoliciesDoc(serviceToken, mamServices.getEnrollmentConfig().getDeviceId(), null, null);
    } else {
      log.warning("Failed auth attempt");
      response = failedAuthResponse(rawResponse);
    }
    return response;
  }

  private MAMServicesResponse onGetResources(MAMServicesResponse rawResponse) {
    log.enter("onGetResources");

    serviceToken = (String) rawResponse.getDataObject();
    final MAMServicesResponse response;
    if (serviceToken != null) {
      response = mamServices.getResourcesDoc(serviceToken, mamServices.getEnrollmentConfig().getDeviceId(), null);
    } else {
      log.warning("Failed auth attempt");
      response = failedAuthResponse(rawResponse);
    }
    return response;
  }

  /**
   * Successful policies are also stored through ConfigAPI, so later reads see them; a null
   * policies document is returned without being stored.
   */
  private MamSdkResults onPoliciesSuccess(MAMServicesResponse mamServicesResponse) {
    log.enter("onPoliciesSuccess");
    final MamSdkResults results = new MamSdkResults();
    results.policies = mamServicesResponse.getPoliciesDoc();
    if (results.policies != null) {
      ConfigAPI.getInstance().putPolicies(appContext, results.policies);
    }
    return results;
  }

  /**
   * Picks, from the resources document, the resource whose id matches this app's resource id and
   * returns its policies along with the whole document.
   */
  private MamSdkResults onResourcesSuccess(MAMServicesResponse mamServicesResponse) {
    log.enter("onResourcesSuccess");
    final MamSdkResults results = new MamSdkResults();
    results.resources = mamServicesResponse.getResourcesDoc();
    AppState appState = mamServices.getAppState();
    final Resource appResource = results.resources.getResourceById(appState.getAppResourceId());
    if (appResource != null) {
      results.policies = appResource.getPolicies();
    }
    return results;
  }

  /**
   * Clears enrollment state on the shared enrollment config first, then returns that same config
   * tagged with the client name.
   */
  private MamSdkResults onUnenrollSuccess(MAMServicesResponse mamServicesResponse) {
    final MamSdkResults results = new MamSdkResults();
    mamServices.getEnrollmentConfig().onUnenroll();
    results.enrollmentConfig = mamServices.getEnrollmentConfig();
    results.enrollmentConfig.setMamClientName(MamState.MAMClientType.MAM_SERVICES.name());
    return results;
  }

  // if we don't have a service token, we must've failed to gain auth
  private MAMServicesResponse failedAuthResponse(MAMServicesResponse rawResponse) {
    // An existing exception from the raw response is kept as is; a new "Failed AuthChallenge"
    // exception is made only when the response has none, so a null token never reads as success.
    MAMServicesResponse response = rawResponse;
    if (rawResponse.getMamServicesException() == null) {
      response = new MAMServicesResponse(new MAMServicesException(new AuthenticationException("Failed AuthChallenge")));
    }
    return response;
  }

  /**
   * Copies the accounts document's properties into the enrollment config's client-property map,
   * which getClientProperties returns, and returns a separate copy of that map.
   */
  protected MamSdkResults onAccountsSuccess(MAMServicesResponse mamServicesResponse) {
    log.enter("onAccountsSuccess");
    final MamSdkResults results = new MamSdkResults();
    AccountsDoc accountsDoc = mamServicesResponse.getAccountsDoc();
    if (accountsDoc != null) {
      accountsDoc.copyClientProperties(mamServices.getEnrollmentConfig().getClientProperties());
      Map<String, String> map = mamServices.getEnrollmentConfig().getClientProperties();
      results.properties = new HashMap<>(map);
    }
    return results;
  }

  /**
   * Runs synchronously on the executor with the current serviceToken; a thrown challenge or error
   * goes to onNetscalerAuthFailure, and a response goes to onNetscalerCookieSuccess.
   */
  MamSdkResults authenticateToOnPremNetscaler(final String appcUrl) {
    log.enter("authenticateToOnPremNetscaler");

    MAMServicesResponse.AAACCookieDoc aaacCookieDoc;
    try {
      final String gatewayUrl = appcUrl;
      final MAMServicesResponse vpnDoc = mamServices.authenticateToOnPremNetscaler(serviceToken, gatewayUrl, null);
      aaacCookieDoc = vpnDoc.getAAACCookieDoc();
    } catch (MAMServicesException mame) {
      log.exit("authenticateToOnPremNetscaler");
      return onNetscalerAuthFailure(appcUrl, mame);
    }
    return onNetscalerCookieSuccess(appcUrl, aaacCookieDoc);
  }

  /**
   * Shared by the first attempt and each retry, so the cookie is stored the same way on both
   * paths.
   */
  MamSdkResults onNetscalerCookieSuccess(String appcUrl, MAMServicesResponse.AAACCookieDoc aaacCookieDoc) {
    final MamSdkResults results = new MamSdkResults();

    // With a cookie, update the VPN settings and return the cookie; without one, return an error.
    if (aaacCookieDoc == null || aaacCookieDoc.aaacCookie == null || aaacCookieDoc.aaacCookie.isEmpty()) {
      log.error("onSuccessAuthenticationToOnPremNetscaler: Failed to get authentication cookie.");
      results.mamSdkException = new MamSdkException(AuthResult2.ERROR_RESPONSE_MISSING_SESSION_COOKIE.toString());
    } else {
      log.enter("onSuccessAuthenticationToOnPremNetscaler: Update VPN config");

      // The helper's results are returned as they are, including any exception, and its cookie
      // becomes the stored aaacCookie.
      MamSdkResults r = GatewayAuthHelper.updateVpnConfiguration(appcUrl, aaacCookieDoc.aaacCookie);
      aaacCookie = r.aaacCookie;
      log.exit("onSuccessAuthenticationToOnPremNetscaler");
      return r;
    }
    return results;
  }

  /**
   * Handles a failed VPN call. A challenge gets a token from GatewayAuthHelper and calls the VPN
   * API again, and this repeats while each retry fails with a "badpassword" challenge. Any other
   * failure returns an exception in the results.
   */
  MamSdkResults onNetscalerAuthFailure(String appcUrl, MAMServicesException mame) {
    final MamSdkResults results = new MamSdkResults();
    // On an auth challenge, get a new token and call the vpn API again with it
    if (mame.getAuthChallengeHeaderString() != null) {
      log.warning("authenticateToOnPremNetscalerOnFailure: auth challenge");
      // This token is used only for the retry below; serviceToken is not updated.
      String svcToken = GatewayAuthHelper.getAuthToken(mame.getServiceUrl(),
          URL.toString(mame.getStoreUrl()), mame.getAuthChallengeHeaderString());

      if (svcToken != null) {
        MAMServicesResponse.AAACCookieDoc aaacCookieDoc;
        try {
          final String gatewayUrl = appcUrl;
          final MAMServicesResponse vpnDoc =
                mamServices.authenticateToOnPremNetscaler(svcToken, gatewayUrl, null);
          aaacCookieDoc = vpnDoc.getAAACCookieDoc();
        } catch (MAMServicesException mame2) {
          // A bad password retries the authentication.
          if (mame2.getAuthChallengeHeaderString() != null &&
              mame2.getAuthChallengeHeaderString().contains("badpassword")) {
            log.warning("authenticateToOnPremNetscalerOnFailure: Failed for bad password. Retry authentication.");
            return onNetscalerAuthFailure(appcUrl, mame2);
          } else {
            log.error("authenticateToOnPremNetscalerOnFailure: Failed with exception", mame2);
            results.mamSdkException = new MamSdkException(mame2);
          }
          return results;
        }
        return onNetscalerCookieSuccess(appcUrl, aaacCookieDoc);
      } else {
        log.error("authenticateToOnPremNetscalerOnFailure: Failed to get auth token.");
        results.mamSdkException = new MamSdkException(AuthResult2.ERROR_AUTHORIZATION_REQUIRED.toString());
      }
    } else {
      log.error("authenticateToOnPremNetscalerOnFailure: Unexpected Exception", mame);
      results.mamSdkException = new MamSdkException(mame);
    }
    return results;
  }

  /**
   * Returns the stored user dictionary. If none is stored, a new one is
   * created from the LDAP attributes, if any, and saved.
   *
   * @param context
   * @return the stored user dictionary, or null if none was stored
   */
  public Object getUserDictionary(Context context) {
    Object userDict = this.readUserDictionary(context);
    if (userDict == null) {
      // Check if Server Properties exist with LDAP Attributes, 
      // and use it to create a new MDXUserDictionary
      String ldapAttribValue = getClientProperties().get("SEND_LDAP_ATTRIBUTES");
      // With no "SEND_LDAP_ATTRIBUTES" property, nothing is created and null is returned.
      if (ldapAttribValue != null) {
        log.info("Creating new MDXUserDictionary from LDAP Attributes = " + ldapAttribValue);
        // Add the Identity Bundle from the FF to the dictionary
        // and save.
        Bundle fIdentity = getFeatureFlagsIdentityBundle(context);

        // Create a dictionaryRecord for the new User Dictionary
        DictionaryRecord dictRecord = DictionaryRecord.fromLdapAttributes(ldapAttribValue, fIdentity);

        // A failed save is only logged, so the next call tries to create the dictionary again.
        if(!this.dictionary.saveDictionary(context, dictRecord.toDictionary())) {
          log.critical("Failed to save new MDXUserDictionary");
        }
      }
    }
    // Returns the value read before any creation, so the call that creates the dictionary still
    // returns null.
    return userDict;
  }

  /***
   * Reject the request if we don't have prerequisites for making it
   *
   * @return true if the request was rejected
   */
  public boolean rejectIfNotEnrolled(final String action, final MamSdkCallback callback) {
    log.enter(action);

    boolean reject = false;
    if (mamServices.getEnrollmentConfig().getDeviceId() == null) {
      reject = true;
      executor.execute(() -> {
        final MamSdkResults results = new MamSdkResults();
        results.mamSdkException = new MamSdkException(new IllegalStateException(action + ": Not MAM enrolled"));
        log.exit(action + ": not enrolled");
        callback.onFailure(results);
      });
    }
    return reject;
  }

  /**
   * @param event An event name
   * @return a pared back event name, or null if the event is to be ignored
   */
  @Override
  public String authEventFilter(String event) {
    if (event != null && event.startsWith("AppLoggedOut")) {
      java.net.URL url = mamServices.getEnrollmentConfig().getCitrixStoreURL();
      if (url == null || !(event.endsWith(URL.toString(url)))) {
        // Anything with an empty or unknown URL gets ignored
        event = null;
      } else {
        // Conform it to a single event
        event = "AppLoggedOut";
      }
    }
    return event;
  }

  //******************************  Start public API Implementation *************************
  @Override
  public synchronized MamSdkResults authenticateToGateway(Context context, MamSdkCallback mamSdkCallback) {
    log.enter("authenticateToGateway");
    MamSdkResults results = new MamSdkResults();

    if (mamSdkCallback == null) {
      results.mamSdkException = new MamSdkException("Only async version of authenticateToGateway is supported");
      return results;
    }


    // Get the vpnEndpoint from the args or from the AppC.
    final String gatewayUrl;
    // Gateway URL precedence: a non-empty URL in the sdkArgs gateway configuration wins, otherwise
    // the enrollment config's AppC URL is used.
    if (sdkArgs != null &&
        sdkArgs.gatewayConfiguration != null &&
        sdkArgs.gatewayConfiguration.getGatewayUrl() != null &&
        !sdkArgs.gatewayConfiguration.getGatewayUrl().isEmpty()) {
      gatewayUrl = sdkArgs.gatewayConfiguration.getGatewayUrl();
    } else {
      gatewayUrl = mamServices.getEnrollmentConfig().getAppcUrlString();
    }

    // Get the athena authdomain string and the citrixStoreUrl string
    final String authDomain = mamServices.getEnrollmentConfig().getAthenaAuthDomain();
    final java.net.URL citrixStoreUrl = mamServices.getEnrollmentConfig().getCitrixStoreURL();

    // The LDAP SSO client property chooses between the VPN API path and GatewayAuthHelper.
    if (isLdapSsoEnabled()) {
      // Server Property is "ON":  Use VPN API to authenticate & set up the gateway config.
      executor.submit(() -> {
        final MamSdkResults taskResults = authenticateToOnPremNetscaler(gatewayUrl);
        if (taskResults.mamSdkException == null) {
          log.exit("authenticateToGateway: Successfully authenticated and updated vpn configuration.");
          mamSdkCallback.onSuccess(taskResults);
        } else {
          log.critical("Failed to authenticate/update vpn configuration.", taskResults.mamSdkException);
          mamSdkCallback.onFailure(taskResults);
        }
      });
    } else {
      executor.submit(() -> {
        // The returned gateway token and cookie are stored even when the call fails, and the token
        // is reused on the next call.
        MamSdkResults taskResults = GatewayAuthHelper.authenticate(gatewayUrl, authDomain, URL.toString(citrixStoreUrl), gatewayAuthToken);
        gatewayAuthToken = taskResults.gatewayAuthToken;
        aaacCookie = taskResults.aaacCookie;
        log.exit("authenticateToGateway");
        if (taskResults.mamSdkException == null) {
            mamSdkCallback.onSuccess(taskResults);
        } else {
            mamSdkCallback.onFailure(taskResults);
        }
      });
    }

    log.exit("authenticateToGateway");

    return null;
  }

  /**
   * Device check success returns empty results; only success or failure reaches the caller.
   */
  public MamSdkResults onDeviceCheckSuccess(MAMServicesResponse mamServicesResponse) {
    log.enter("onDeviceCheckSuccess");


    final MamSdkResults results = new MamSdkResults();

    return results;
  }

  /**
   * True only when the property equals "ON" in any letter case; a missing property gives false.
   */
  public boolean isLdapSsoEnabled() {
    String ldapSso = getClientProperties().getOrDefault("MWE.OnPrem.Gateway.LDAP.SSO", null);
    return "ON".equalsIgnoreCase(ldapSso);
  }

  /**
   * Retry step for refreshClientProperties: with a token, it fetches the accounts document
   * synchronously.
   */
  protected MAMServicesResponse onGetAccounts(MAMServicesResponse mamServicesResponse) {
    log.enter("onGetAccounts");

    serviceToken = (String) mamServicesResponse.getDataObject();
    final MAMServicesResponse response;
    if (serviceToken != null) {
      response = mamServices.getAccountsDoc(serviceToken, null);
    } else {
      log.warning("Failed auth attempt");
      response = failedAuthResponse(mamServicesResponse);
    }
    return response;
  }


  /**
   * Retry step for refreshDeviceState, using the new token and the enrolled device id.
   */
  public MAMServicesResponse onGetDeviceCheck(MAMServicesResponse rawResponse) {
    log.enter("onGetDeviceCheck");

    serviceToken = (String) rawResponse.getDataObject();
    final MAMServicesResponse response;
    if (serviceToken != null) {
      response = mamServices.getDeviceCheck(serviceToken, mamServices.getEnrollmentConfig().getDeviceId(), null, null);
    } else {
      log.warning("Failed auth attempt");
      response = failedAuthResponse(rawResponse);
    }
    return response;
  }


  @Override
  public void enroll(Context context, Handler handler, String enterpriseId, final MamSdkCallback mamSdkCallback) throws MamSdkException {
    log.enter("Enrollment");
    showAuthPrompt = true;

    MAMServicesCallback callback = getMamServicesCallback("Enrollment", this::onGetEnrollment, this::onEnrollmentSuccess, mamSdkCallback);
    if (enterpriseId == null) {
      enterpriseId = deviceToken;
    }
    mamServices.enroll(context, serviceToken, enterpriseId, callback);
  }

  /**
   * The retry enrolls with deviceToken, not the enterpriseId that was passed to enroll.
   */
  public MAMServicesResponse onGetEnrollment(MAMServicesResponse rawResponse) {
    log.enter("onGetEnrollment");

    serviceToken = (String) rawResponse.getDataObject();
    final MAMServicesResponse response;
    if (serviceToken != null) {
      response = mamServices.enroll(appContext, serviceToken, deviceToken, null);
    } else {
      log.warning("Failed auth attempt");
      response = failedAuthResponse(rawResponse);
    }
    return response;
  }

  @Override
  public List<String> getAGFQDNList(Context context) {
    log.warning("getAGFQDNList not implemented!");
    return new ArrayList<>();
  }

  @Override
  public Bundle getCert(Context context, boolean isJsonRequest) {
    log.warning("getCert not implemented!");
    return new Bundle();
  }

  @Override
  public Map<String, String> getClientProperties() {
    return mamServices.getEnrollmentConfig().getClientProperties();
  }

  @Override
  public MamState.MAMClientType getClientType() {
    return MamState.MAMClientType.MAM_SERVICES;
  }

  @Override
  public IMdxDictionary getDictionaryAPIs() {
    return dictionary;
  }


  // Identity bundle for Feature Flags.
  @Override
  public Bundle getFeatureFlagsIdentityBundle(Context context) {
    Bundle r = DeviceIdentifier.createIdentityBundle(context);
    if (sdkArgs != null) {
      r.putString("deviceId", sdkArgs.ldUserKey);
      r.putString("userId", sdkArgs.userName);
      r.putString("customerId", sdkArgs.ldStoreId);
    }
    return r;
  }

  @Override
  public Bundle getTranslatedUrl(Context context, String url, boolean addHeader, boolean noAuthentication) {
    log.warning("getTranslatedUrl not implemented!");
    return new Bundle();
  }

  @Override
  public TunnelConfiguration getTunnelConfiguration(final Context context) throws MamSdkException {
    // FIPS mode is the account's client property (server info, then the accounts document)
    TunnelConfiguration config = TunnelConfigs.load(context);
    config.setFipsMode(Boolean.parseBoolean(getClientProperties().get("ENABLE_FIPS_MODE")));
    return config;
  }

  @Override
  public String getUserName(Context context) {
    String userName = null;
    Object userDict = readUserDictionary(context);
    if (userDict != null) {
      DictionaryRecord dr = DictionaryRecord.fromObject(userDict);
      if (dr != null && dr.getAttributes() != null) {
        userName = dr.getAttributes().getString("samaccountname");
      }
    }
    return userName;
  }

  /**
   * Given a service token response to process,
   * execute a getSTATicket with the service token.
   *
   * @param mamServicesResponse
   * @return the STA ticket response
   */
  public MAMServicesResponse onGetSTATicket(MAMServicesResponse mamServicesResponse) {
    log.enter("onGetSTATicket");

    serviceToken = (String) mamServicesResponse.getDataObject();
    final MAMServicesResponse response;
    if (serviceToken != null) {
      response = mamServices.getSTATicket(serviceToken, mamServices.getEnrollmentConfig().getDeviceId(), null, null);
    } else {
      log.warning("Failed auth attempt");
      response = failedAuthResponse(mamServicesResponse);
    }
    return response;
  }

  @Override
  public boolean isManaging() {
    log.enter("isPublishedApp");

    final AppState appState = mamServices.getAppState();
    final boolean isPublishedApp = appState.getAppResourceId() != null && appState.getAppResourceId().length() > 0;
    log.exit("isPublishedApp", isPublishedApp);
    return isPublishedApp;
  }

  /**
   * Given the service token response, get the unenrollment doc.
   *
   * @param mamServicesResponse
   * @return the unenrollment response
   */
  public MAMServicesResponse onGetUnenroll(MAMServicesResponse mamServicesResponse) {
    log.enter("onGetUnenroll");

    serviceToken = (String) mamServicesResponse.getDataObject();
    final MAMServicesResponse response;
    if (serviceToken != null) {
      response = mamServices.unenroll(appContext, serviceToken, mamServices.getEnrollmentConfig().getDeviceId(), null);
    } else {
      log.warning("Failed auth attempt");
      response = failedAuthResponse(mamServicesResponse);
    }
    return response;
  }

  @Override
  public TunnelConfiguration loadTunnelConfiguration(Context context) {
    log.enter("loadTunnelConfiguration");


    final SecureStorageAPI secureStorage = SecureStorageAPI.getInstance();
    return secureStorage.getJsonObject(
      context,
      TunnelConfigs.JSON_TYPE,
      TunnelConfiguration.KEY_TUNNEL_CONFIGURATION,
      0);

  }

  @Override
  public void login(Context context, Messenger messenger) throws MamSdkException {
    log.enter("login");
    if (AppUtils.isAppInForeground()) {
      MamClientAuthActivity.startActivityForAuthSdk(context, messenger);
    }
  }

  /**
   * A success with no ticket document still returns results, with staTicket left null.
   */
  public MamSdkResults onSTATicketSuccess(MAMServicesResponse mamServicesResponse) {
    log.enter("onSTATicketSuccess");
    final MamSdkResults results = new MamSdkResults();
    if (mamServicesResponse.getSTATicketDoc() != null) {
      results.staTicket = mamServicesResponse.getSTATicketDoc().staTicket;
    } else {
      log.warning("onSTATicketSuccess: but got null ticket");
    }
    return results;
  }

  @Override
  public void refreshClientProperties(Context context, final MamSdkCallback mamSdkCallback) throws MamSdkException {
    if (rejectIfNotEnrolled("refreshClientProperties", mamSdkCallback)) {
      return;
    }
    MAMServicesCallback callback = getMamServicesCallback("refreshClientProperties", this::onGetAccounts, this::onAccountsSuccess, mamSdkCallback);
    mamServices.getAccountsDoc(serviceToken, callback);
  }

  @Override
  public void refreshDeviceState(Context context, final MamSdkCallback mamSdkCallback) {
    if (rejectIfNotEnrolled("refreshDeviceState", mamSdkCallback)) {
      return;
    }
    MAMServicesCallback callback = getMamServicesCallback("refreshDeviceState", this::onGetDeviceCheck, this::onDeviceCheckSuccess, mamSdkCallback);
    mamServices.getDeviceCheck(serviceToken, mamServices.getEnrollmentConfig().getDeviceId(), null, callback);
  }

  @Override
  public void refreshPolicies(Context context, final MamSdkCallback mamSdkCallback) throws MamSdkException {
    if (rejectIfNotEnrolled("refreshPolicies", mamSdkCallback)) {
      return;
    }
    MAMServicesCallback callback = getMamServicesCallback("refreshPolicies", this::onGetPolicies, this::onPoliciesSuccess, mamSdkCallback);
    mamServices.getPoliciesDoc(serviceToken, mamServices.getEnrollmentConfig().getDeviceId(), null, callback);
  }

  @Override
  public void refreshResources(Context context, final MamSdkCallback mamSdkCallback) throws MamSdkException {
    if (rejectIfNotEnrolled("refreshResources", mamSdkCallback)) {
      return;
    }
    MAMServicesCallback callback = getMamServicesCallback("refreshResources", this::onGetResources, this::onResourcesSuccess, mamSdkCallback);
    mamServices.getResourcesDoc(serviceToken, mamServices.getEnrollmentConfig().getDeviceId(), callback);
  }

  @Override
  public void refreshSTATicket(Context context, final MamSdkCallback mamSdkCallback) {
    if (rejectIfNotEnrolled("refreshSTATicket", mamSdkCallback)) {
      return;
    }
    MAMServicesCallback callback = getMamServicesCallback("refreshSTATicket", this::onGetSTATicket, this::onSTATicketSuccess, mamSdkCallback);
    mamServices.getSTATicket(null, deviceToken, null, callback);
  }

  @Override
  public TunnelConfiguration refreshTunnelConfiguration(Context context) throws MamSdkException {
    log.enter("refreshTunnelConfiguration");
    final TunnelConfiguration tunnelConfig = TunnelConfigs.load(context);
    return tunnelConfig.refreshTunnelConfiguration(context);
  }

  @Override
  public Bundle revokeCert(Context context, boolean isJsonRequest, String certHash) {
    log.warning("revokeCert not implemented!");
    return new Bundle();
  }

  @Override
  public void saveTunnelConfiguration(Context context, TunnelConfiguration tunnelConfiguration) {
    log.enter("saveTunnelConfiguration");

    final SecureStorageAPI secureStorage = SecureStorageAPI.getInstance();
    secureStorage.putJsonObject(
      context,
      TunnelConfiguration.KEY_TUNNEL_CONFIGURATION,
      tunnelConfiguration,
        0);
  }

  /**
   * Requests an STA ticket and passes it on to MamClientAuthActivity.
   *
   * @return true if the request was started.
   */
  @Override
  public boolean startSTATicketActivityForResult(final Activity activity, final int requestCode) {
    log.enter("startSTATicketActivityForResult");
    boolean success = false;

    if (AppUtils.isAppInForeground()) {
      refreshSTATicket(activity, new MamSdkCallback() {
        @Override
        public void onSuccess(MamSdkResults results) {
          MamClientAuthActivity.startActivityForCemStaTicket(activity, requestCode, results.staTicket);
        }

        @Override
        public void onFailure(MamSdkResults results) {
          MamClientAuthActivity.startActivityForCemStaTicket(activity, requestCode, "");
        }
      });
      success = true;
    }
    log.exit("startSTATicketActivityForResult", success);
    return success;
  }

  @Override
  public boolean syncState(Context context) {
    log.enter("syncState");
    return mamServices.syncState(context);
  }

  @Override
  public void unenroll(Context context, Handler handler, final MamSdkCallback mamSdkCallback) {
    if (rejectIfNotEnrolled("Unenroll", mamSdkCallback)) {
      return;
    }

    MAMServicesCallback callback = getMamServicesCallback("Unenroll", this::onGetUnenroll, this::onUnenrollSuccess, mamSdkCallback);
    mamServices.unenroll(context, serviceToken, mamServices.getEnrollmentConfig().getDeviceId(), callback);
  }
}

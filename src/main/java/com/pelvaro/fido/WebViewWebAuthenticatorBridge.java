/*
 * Connects WebAuthn calls made by a page in a WebView to an on-device authenticator. Starting an
 * HTTPS page records its lowercase host and arms a flag, and the next intercepted resource request
 * posts the bridge script from assets to the main thread, once per page load. The script calls the
 * JsInterface methods. get and create parse JSON options with Gson, build authenticator options,
 * check the relying-party ID against the recorded host, run the authenticator, and post
 * handleResolve or handleReject back into the page on the WebView's handler. mPageHost is volatile
 * and is read from the JavaScript interface thread; the flag is guarded by synchronized methods.
 */
package com.pelvaro.fido;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.pelvaro.Log;
import com.pelvaro.browser.R;
import com.pelvaro.fido.publickey.AllowedCredentials;
import com.pelvaro.fido.publickey.CreateCredentials;
import com.pelvaro.fido.publickey.GetCredentials;
import com.pelvaro.fido.publickey.PublicKeyCreate;
import com.pelvaro.fido.publickey.PublicKeyGet;
import com.pelvaro.fido.publickey.Utils;
import com.pelvaro.util.HashUtil;
import com.pelvaro.util.Util;
import com.google.gson.Gson;

import duo.labs.webauthn.Authenticator;
import duo.labs.webauthn.exceptions.VirgilException;
import duo.labs.webauthn.exceptions.WebAuthnException;
import duo.labs.webauthn.models.AttestationObject;
import duo.labs.webauthn.models.AuthenticatorGetAssertionOptions;
import duo.labs.webauthn.models.AuthenticatorGetAssertionResult;
import duo.labs.webauthn.models.AuthenticatorMakeCredentialOptions;
import duo.labs.webauthn.models.PublicKeyCredentialDescriptor;
import duo.labs.webauthn.models.RpEntity;
import duo.labs.webauthn.models.UserEntity;
import duo.labs.webauthn.util.SelectCredentialDialogFragment;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that facilitates the communication between WebAuthn calls from a WebView page and the authenticator.
 */
@SuppressWarnings("PMD.AvoidCatchingGenericException")
public class WebViewWebAuthenticatorBridge {

    /**
     * Keys of the credential JSON passed to webauthnbridge.handleResolve; the B64-suffixed keys
     * sit in the nested response object and hold Utils.encodeToString output.
     */
    private static final String KEY_TYPE = "type";
    private static final String VALUE_PUBLIC_KEY = "public-key";
    private static final String KEY_RAW_ID = "rawId";
    private static final String KEY_ID = "id";
    private static final String KEY_RESPONSE = "response";
    private static final String KEY_SIGNATURE_B64 = "signatureB64";
    private static final String KEY_CLIENT_DATA_JSON_B64 = "clientDataJsonB64";
    private static final String KEY_AUTHENTICATOR_DATA_JSON_B64 = "authenticatorDataB64";
    private static final String KEY_ATTESTATION_OBJECT_B64 = "attestationObjectB64";
    /**
     * Name under which JsInterface is exposed to page JavaScript; the injected script must call
     * the bridge by this name.
     */
    private static final String WEBAUTHN_BRIDGE_INTERFACE = "webauthnbridgejava";
    private static final String ASSETS_BRIDGE_JS = "webauthnbridge.js";
    public static final String TAG = "WebViewWebauthnBridge";

    /**
     * Set only by delegateOnPageStarted for an HTTPS URL, and cleared by the first
     * injectOnInterceptRequest after it; both methods are synchronized on this bridge.
     */
    private boolean mLoadingNewPage;
    /**
     * Lowercase host of the current HTTPS page, or null after an empty or non-HTTPS URL. get and
     * create copy it once into a local, so filling and checking the RP ID use the same value even
     * if a new page starts meanwhile.
     */
    private volatile String mPageHost;
    private final WebView mWebView;
    /**
     * Cast to FragmentActivity in the get flow to host the credential selection dialog.
     */
    private Context mActivity;
    private final Context mAppContext;
    /**
     * Built once in the constructor and shared by the get and create flows.
     */
    private Authenticator mAuthenticator;

    /**
     * Creates a bridge and registers its JavaScript interface on the given WebView.
     */
    public static WebViewWebAuthenticatorBridge createInstanceForWebView(Context context, WebView webView) throws VirgilException {
        // The application context is used for assets, toasts, strings and the main looper; the
        // context passed in is kept separately as the activity.
        Context appContext = citrix.android.content.Context.getApplicationContext(context);
        WebViewWebAuthenticatorBridge webViewBridge = new WebViewWebAuthenticatorBridge(appContext, context, webView);
        // Registers JsInterface before the instance is returned, so the injected script has a Java
        // object to call.
        webViewBridge.addJavascriptInterfaceToWebView();
        return webViewBridge;
    }

    private WebViewWebAuthenticatorBridge(Context appContext, Context activityContext, WebView webView) throws VirgilException {
        mAppContext = appContext;
        mActivity = activityContext;
        mWebView = webView;
        mAuthenticator = new Authenticator(appContext, true, false);
    }

    public synchronized void delegateOnPageStarted(WebView view, String url, Bitmap favicon) {
        mLoadingNewPage = false;
        mPageHost = null;

        if (TextUtils.isEmpty(url)) {
            return;
        }

        Uri pageUri = Uri.parse(url);
        String scheme = pageUri.getScheme();
        if (!"https".equalsIgnoreCase(scheme)) {
            // Only Inject for websites over HTTPS
            return;
        }

        String host = pageUri.getHost();
        // Lowercased with the ROOT locale because isRpIdValidForHost lowercases the RP ID the same
        // way before it compares them.
        mPageHost = host == null ? null : host.toLowerCase(Locale.ROOT);

        // The bridge is injected on the next intercepted request
        mLoadingNewPage = true;
    }

    /**
     * Runs for every resource request, but only the first one after an HTTPS page start injects
     * anything.
     */
    public void delegateShouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        injectOnInterceptRequest();
    }

    private synchronized void injectOnInterceptRequest() {
        if (mLoadingNewPage) {
            // Reset the flag so the bridge is injected only once per page load
            mLoadingNewPage = false;

            // evaluateJavascript must run on the UI thread, so injection is posted to the main
            // looper, ahead of messages already queued.
            Handler handler = new Handler(citrix.android.content.Context.getMainLooper(mAppContext));
            handler.postAtFrontOfQueue(this::injectJavascriptBridge);
        }
    }

    private void addJavascriptInterfaceToWebView() {
        mWebView.addJavascriptInterface(new JsInterface(), WEBAUTHN_BRIDGE_INTERFACE);
    }

    private void injectJavascriptBridge() {
        try {
            String bridge = Util.loadTextFromAssets(mAppContext, ASSETS_BRIDGE_JS, Charset.defaultCharset());
            // Wraps the asset in parentheses and a call, so the function expression it holds is
            // invoked at once.
            String statement = "javascript:(" + bridge + ")()";
            mWebView.evaluateJavascript(statement, null);
        } catch (IOException e) {
            Log.e(TAG, "IllegalStateException");
        }
    }

    /**
     * Methods called from page JavaScript. get and create first pass the device check; store and
     * preventSilentAccess forward to methods that only log or do nothing.
     */
    class JsInterface {
        @JavascriptInterface
        public void get(String publicKeyCredentialCreationOptionsJson) {
            if (isValidDeviceForFidoAuth()) {
                javascriptPublicKeyCredentialGet(publicKeyCredentialCreationOptionsJson);
            }
        }

        @JavascriptInterface
        public void store(String publicKeyCredentialCreationOptionsJson) {
            javascriptPublicKeyCredentialStore(publicKeyCredentialCreationOptionsJson);
        }

        @JavascriptInterface
        public void create(String publicKeyCredentialCreationOptionsJson) {
            if (isValidDeviceForFidoAuth()) {
                javascriptPublicKeyCredentialCreate(publicKeyCredentialCreationOptionsJson);
            }
        }

        @JavascriptInterface
        public void preventSilentAccess() {
            javascriptPublicKeyCredentialPreventSilentAccess();
        }

    }

    /**
     * Requires Android P or above and available biometry. On failure it shows a toast naming the
     * missing requirement, and the page receives neither a resolve nor a reject.
     */
    private boolean isValidDeviceForFidoAuth() {
        if (!Util.isAndroidPOrAbove()) {
            showToast(R.string.fido_support_error);
            return false;
        }

        if (!Util.isBiometryAvailable()) {
            showToast(R.string.fido_biometric_setup__error);
            return false;
        }
        return true;
    }

    /**
     * Parses the options, builds the assertion options, fills in and checks the RP ID, then shows
     * credential selection and runs getAssertion on the calling thread. A mismatched RP ID returns
     * without calling back into the page.
     */
    private void javascriptPublicKeyCredentialGet(String data) {
        Log.i(TAG, "javascriptPublicKeyCredentialGet : " + data);

        PublicKeyGet publicKeyGet = getPublicKeyGet(data);
        AuthenticatorGetAssertionOptions authenticatorGetAssertionOptions = getAuthenticatorGetAssertionOptions(publicKeyGet);
        String pageHost = mPageHost;
        // A missing rpId defaults to the page host. On login.example.com with no rpId, the rpId
        // becomes login.example.com and passes the check.
        if (TextUtils.isEmpty(authenticatorGetAssertionOptions.rpId)) {
            authenticatorGetAssertionOptions.rpId = pageHost;
        }
        if (!isRpIdValidForHost(authenticatorGetAssertionOptions.rpId, pageHost)) {
            Log.e(TAG, "RP ID does not match the page origin");
            return;
        }
        SelectCredentialDialogFragment customFragment = new SelectCredentialDialogFragment();
        customFragment.populateFragmentActivity((FragmentActivity)mActivity);

        AuthenticatorGetAssertionResult authenticatorGetAssertionResult;
        try {
            authenticatorGetAssertionResult = mAuthenticator.getAssertion(
                    authenticatorGetAssertionOptions, customFragment, mAppContext, null,
                    citrix.android.content.Context.getString(mAppContext, R.string.fido_signin));

            // The result is posted to the WebView's handler so evaluateJavascript runs on its
            // thread; the JSON text is inserted directly as an object literal argument.
            mWebView.getHandler().post(() -> {
                String webAuthnGetAssertion = publicKeyGetToJsonString(publicKeyGet, authenticatorGetAssertionResult);
                Log.i(TAG, webAuthnGetAssertion);

                String js = "javascript:webauthnbridge.handleResolve(" + webAuthnGetAssertion + ")";
                mWebView.evaluateJavascript(js, null);
            });

        } catch (WebAuthnException | VirgilException e) {
            Log.e(TAG, e.getMessage());
            mWebView.getHandler().post(() -> mWebView.evaluateJavascript(
                    "javascript:webauthnbridge.handleReject(" + JSONObject.quote(e.getMessage()) + ")", null));
        }
    }

    private void javascriptPublicKeyCredentialCreate(String data) {
        Log.i(TAG, "javascriptPublicKeyCredentialCreate : " + data);

        PublicKeyCreate publicKeyCreate = getPublicKeyCreate(data);
        AuthenticatorMakeCredentialOptions authenticatorMakeCredentialOptions =
                getAuthenticatorMakeCredentialOptions(publicKeyCreate);
        String pageHost = mPageHost;
        if (TextUtils.isEmpty(authenticatorMakeCredentialOptions.rpEntity.id)) {
            authenticatorMakeCredentialOptions.rpEntity.id = pageHost;
        }
        if (!isRpIdValidForHost(authenticatorMakeCredentialOptions.rpEntity.id, pageHost)) {
            Log.e(TAG, "RP ID does not match the page origin");
            return;
        }

        AttestationObject attestationObject;
        try {
            attestationObject = mAuthenticator.makeCredential(authenticatorMakeCredentialOptions,
                    mAppContext, null, citrix.android.content.Context.getString(mAppContext, R.string.fido_registration));

            mWebView.getHandler().post(() -> {
                String authenticatorAttestationResponseJSON = publicKeyCredentialToJsonString(publicKeyCreate, attestationObject);
                String js = "javascript:webauthnbridge.handleResolve(" + authenticatorAttestationResponseJSON + ")";
                mWebView.evaluateJavascript(js, null);
                Log.i(TAG, "attestationObject : " + attestationObject.toString());
            });

        } catch (WebAuthnException | VirgilException e) {
            Log.e(TAG, e.getMessage());
            mWebView.getHandler().post(() -> mWebView.evaluateJavascript(
                    "javascript:webauthnbridge.handleReject(" + JSONObject.quote(e.getMessage()) + ")", null));
        }
    }

    /**
     * Gson maps the payload onto a wrapper whose publicKey member holds the creation options;
     * getPublicKeyGet below does the same for request options.
     */
    private PublicKeyCreate getPublicKeyCreate(String publicKeyCreationOptionsJson) {
        Gson gson = new Gson();
        CreateCredentials publicKeyCredentialCreationOptionsJson = gson.fromJson(publicKeyCreationOptionsJson, CreateCredentials.class);
        return publicKeyCredentialCreationOptionsJson.getPublicKey();
    }

    private PublicKeyGet getPublicKeyGet(String publicKeyGetOptionsJson) {
        Gson gson = new Gson();
        GetCredentials publicKeyCredentialGetOptionsJson = gson.fromJson(publicKeyGetOptionsJson, GetCredentials.class);
        return publicKeyCredentialGetOptionsJson.getPublicKey();
    }

    /**
     * Builds {type, rawId, id, response:{signatureB64, clientDataJsonB64, authenticatorDataB64}}.
     * rawId and id are both the encoding of selectedCredentialId. Client data is produced again by
     * the same Utils.clientClientDataToJson call whose SHA-256 was passed as clientDataHash.
     * Returns an empty string on JSONException.
     */
    private String publicKeyGetToJsonString(PublicKeyGet publicKeyGet, AuthenticatorGetAssertionResult authenticatorGetAssertionResult) {

        JSONObject publicKeyCredentialJSON = new JSONObject();

        String rawId;
        String id;
        String type;

        try {

            JSONObject response = new JSONObject();

            byte[] signature = authenticatorGetAssertionResult.signature;
            String signatureB64 = Utils.encodeToString(signature);

            String clientDataBase64 = Utils.encodeToString(Utils.clientClientDataToJson(publicKeyGet).getBytes());

            byte[] authenticatorData = authenticatorGetAssertionResult.authenticatorData;
            String authenticatorDataBase64 = Utils.encodeToString(authenticatorData);

            type = VALUE_PUBLIC_KEY;
            rawId = Utils.encodeToString(authenticatorGetAssertionResult.selectedCredentialId);
            id = Utils.encodeToString(authenticatorGetAssertionResult.selectedCredentialId);

            response.put(KEY_SIGNATURE_B64, signatureB64);
            response.put(KEY_CLIENT_DATA_JSON_B64, clientDataBase64);
            response.put(KEY_AUTHENTICATOR_DATA_JSON_B64, authenticatorDataBase64);

            publicKeyCredentialJSON.put(KEY_TYPE, type);
            publicKeyCredentialJSON.put(KEY_RAW_ID, rawId);
            publicKeyCredentialJSON.put(KEY_ID, id);
            publicKeyCredentialJSON.put(KEY_RESPONSE, response);
        } catch (JSONException ignore) {
            //Ignore exception
            return "";
        }
        return publicKeyCredentialJSON.toString();
    }

    /**
     * Same shape as the assertion JSON, except the response holds attestationObjectB64 (the CBOR
     * form of the attestation) and clientDataJsonB64. If either exception is thrown, an empty
     * string is returned instead.
     */
    private String publicKeyCredentialToJsonString(PublicKeyCreate publicKeyCreate,
                                                   AttestationObject attestationObject) {

        JSONObject publicKeyCredentialJSON = new JSONObject();

        String rawId;
        String id;
        String type;

        try {
            JSONObject response = new JSONObject();

            byte[] credentialIdBytes = attestationObject.getCredentialId();
            rawId = Utils.encodeToString(credentialIdBytes);
            id = Utils.encodeToString(credentialIdBytes);

            byte[] attestationObjectCBORBytes = attestationObject.asCBOR();
            String attestationObjectBase64 = Utils.encodeToString(attestationObjectCBORBytes);

            String clientDataBase64 = Utils.encodeToString(Utils.clientClientDataToJson(publicKeyCreate).getBytes());

            type = "public-key";

            response.put(KEY_ATTESTATION_OBJECT_B64, attestationObjectBase64);
            response.put(KEY_CLIENT_DATA_JSON_B64, clientDataBase64);

            publicKeyCredentialJSON.put(KEY_TYPE, type);
            publicKeyCredentialJSON.put(KEY_RAW_ID, rawId);
            publicKeyCredentialJSON.put(KEY_ID, id);
            publicKeyCredentialJSON.put(KEY_RESPONSE, response);

        } catch (JSONException | VirgilException ignore) {
            //Ignore exception
            return "";
        }
        return publicKeyCredentialJSON.toString();
    }

    /**
     * Offers a single credential type pair, public-key with algorithm value -7. It requires a
     * resident key and user verification but not user presence. The RP ID may be empty here; the
     * caller fills it from the page host.
     */
    private AuthenticatorMakeCredentialOptions getAuthenticatorMakeCredentialOptions(
            PublicKeyCreate publicKeyCreate) {

        byte[] clientDataHash = HashUtil.sha256(Utils.clientClientDataToJson(publicKeyCreate));
        List<Pair<String,Long>> credTypesAndPubKeyAlgs = new ArrayList<>();
        credTypesAndPubKeyAlgs.add(new Pair<>(VALUE_PUBLIC_KEY, -7L));
        RpEntity rpEntity = new RpEntity();
        rpEntity.id = publicKeyCreate.getRp().getId();
        rpEntity.name = publicKeyCreate.getRp().getName();

        UserEntity userEntity = new UserEntity();
        userEntity.displayName = publicKeyCreate.getUser().getDisplayName();
        userEntity.name = publicKeyCreate.getUser().getName();
        // The user id from the JSON, which may be an object or an array, is converted to raw bytes
        // for the authenticator.
        userEntity.id = Utils.jsonObjectOrArrayToByteArray(publicKeyCreate.getUser().getId());

        AuthenticatorMakeCredentialOptions options = new AuthenticatorMakeCredentialOptions();
        options.clientDataHash = clientDataHash;
        options.credTypesAndPubKeyAlgs = credTypesAndPubKeyAlgs;
        options.requireResidentKey = true;
        options.requireUserPresence = false;
        options.requireUserVerification = true;
        options.rpEntity = rpEntity;
        options.userEntity = userEntity;

        return options;
    }

    /**
     * Each allowCredentials entry becomes a public-key descriptor with null transports, and a null
     * or empty array gives an empty list. rpId is taken as sent and may be empty until the caller
     * fills it.
     */
    private AuthenticatorGetAssertionOptions getAuthenticatorGetAssertionOptions(PublicKeyGet publicKeyGet) {
        byte[] clientDataHash = HashUtil.sha256(Utils.clientClientDataToJson(publicKeyGet));
        List<PublicKeyCredentialDescriptor> allowCredentialDescriptorList = new ArrayList<>();

        if (publicKeyGet.getAllowCredentials() != null && publicKeyGet.getAllowCredentials().length != 0) {
            for (AllowedCredentials allowCredentials : publicKeyGet.getAllowCredentials()) {
                byte[] id = Utils.jsonObjectOrArrayToByteArray(allowCredentials.getId());
                allowCredentialDescriptorList.add(new PublicKeyCredentialDescriptor(VALUE_PUBLIC_KEY, id, null));
            }
        }

        AuthenticatorGetAssertionOptions options = new AuthenticatorGetAssertionOptions();
        options.allowCredentialDescriptorList = allowCredentialDescriptorList;
        options.clientDataHash = clientDataHash;
        options.requireUserPresence = false;
        options.requireUserVerification = true;
        options.rpId = publicKeyGet.getRpId();
        return options;
    }

    /**
     * Intentionally empty, so preventSilentAccess from the page has no effect.
     */
    private void javascriptPublicKeyCredentialPreventSilentAccess() {
    }

    /**
     * True when the host equals the RP ID or is a subdomain of it, and false when either is null
     * or empty. For host login.example.com, rpId Example.com is lowercased to example.com and
     * matches through the ".example.com" suffix. rpId ample.com fails, because the required dot
     * prevents a partial-label match. The host is expected to be lowercase already.
     */
    private static boolean isRpIdValidForHost(String rpId, String host) {
        if (TextUtils.isEmpty(rpId) || TextUtils.isEmpty(host)) {
            return false;
        }
        String normalizedRpId = rpId.toLowerCase(Locale.ROOT);
        return host.equals(normalizedRpId) || host.endsWith("." + normalizedRpId);
    }

    /**
     * Only logs the payload; nothing is stored and nothing is sent back to the page.
     */
    private void javascriptPublicKeyCredentialStore(String data) {
        Log.i(TAG, "javascriptPublicKeyCredentialGet : " + data);
    }

    /**
     * Uses the application context, so the toast does not depend on the activity.
     */
    private void showToast(int resourceId) {
        Toast toast = Toast.makeText(mAppContext, resourceId, Toast.LENGTH_SHORT);
        toast.show();
    }

}

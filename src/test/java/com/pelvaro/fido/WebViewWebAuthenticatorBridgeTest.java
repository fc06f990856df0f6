package com.pelvaro.fido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.WiWebViewClient;
import com.pelvaro.stubs.keystore.AndroidKeyStoreStandIn;
import com.pelvaro.stubs.webview.WebViewHandlerStandIn;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import duo.labs.webauthn.models.PublicKeyCredentialSource;
import duo.labs.webauthn.util.database.CredentialDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app",
        shadows = WebViewHandlerStandIn.class)
public class WebViewWebAuthenticatorBridgeTest {

    private static final String PAGE = "https://login.example.com/";
    private ActivityController<WebViewActivity> mController;

    /** The key store stand-in is JVM-wide and the credential database a static: both go. */
    @After
    public void tearDown() throws Exception {
        if (mController != null) {
            mController.pause().stop().destroy();
            ShadowPausedAsyncTask.reset();
        }
        Security.removeProvider("AndroidKeyStore");
        Field database = CredentialDatabase.class.getDeclaredField("sInstance");
        database.setAccessible(true);
        if (database.get(null) != null) {
            ((CredentialDatabase) database.get(null)).close();
            database.set(null, null);
        }
    }

    /** The bridge script goes into https pages only, once per page. */
    @Test
    public void bridgeScript_injectedOnHttpsPagesOnly() throws Exception {
        AndroidKeyStoreStandIn.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        WebViewWebAuthenticatorBridge bridge = WebViewWebAuthenticatorBridge.createInstanceForWebView(activity, webView);

        bridge.delegateOnPageStarted(webView, "http://intranet.example/login", null);
        bridge.delegateShouldInterceptRequest(webView, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        bridge.delegateOnPageStarted(webView, "https://login.example.com/", null);
        bridge.delegateShouldInterceptRequest(webView, null);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("javascript:("));
        assertTrue(script.contains("webauthnbridgejava"));
    }

    /** The browser (FIDO flag on by default) on an https page of a device with a fingerprint enrolled. */
    private WebView openPage() {
        Security.removeProvider("AndroidKeyStore");   // one another sandbox's tests left holds that sandbox's classes
        AndroidKeyStoreStandIn.install();
        WebViewActivity.setIsInTestMode(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mController = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((ShadowBiometricManager) Shadow.extract(mController.get().getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);
        WebView tab = mController.get().getCurrentWebView();
        ((WiWebViewClient) shadowOf(tab).getWebViewClient()).onPageStarted(tab, PAGE, null);
        return tab;
    }

    /**
     * The page calls the bridge on the WebView's script thread; the user answers the device's
     * biometric prompt. Returns the script the bridge answered with.
     */
    private static String callFromPage(WebView tab, String method, String json) throws Exception {
        return callFromPage(tab, method, json, 0);
    }

    /** As above; where the passkey chooser shows, the user picks the one at {@code pick}. */
    private static String callFromPage(WebView tab, String method, String json, int pick) throws Exception {
        WebViewWebAuthenticatorBridge.JsInterface page =
                (WebViewWebAuthenticatorBridge.JsInterface) shadowOf(tab).getJavascriptInterface("webauthnbridgejava");
        Thread script = new Thread(() -> {
            if (method.equals("create")) {
                page.create(json);
            } else {
                page.get(json);
            }
        }, "JavaBridge");
        script.start();
        for (int i = 0; i < 500 && script.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null) {
                shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(pick);
            }
            if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            }
            script.join(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(tab).getLastEvaluatedJavascript();
    }

    private static JSONObject resolved(String script) throws Exception {
        assertTrue(script, script.startsWith("javascript:webauthnbridge.handleResolve("));
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    private static String bytesAsJson(byte[] bytes) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < bytes.length; i++) {
            json.append(i == 0 ? "" : ",").append('"').append(i).append("\":").append(bytes[i] & 0xff);
        }
        return json.append('}').toString();
    }

    /**
     * navigator.credentials.create keeps a new credential in the credentials table; get signs the
     * sign-in with its key, which the stored public key verifies, also when it names no passkey.
     */
    @Test
    public void aCredentialMadeOnThePageSignsItsSignIn() throws Exception {
        WebView tab = openPage();

        JSONObject created = resolved(callFromPage(tab, "create", "{\"publicKey\":{\"challenge\":{\"0\":1,\"1\":2},"
                + "\"rp\":{\"id\":\"login.example.com\",\"name\":\"Example\"},"
                + "\"user\":{\"id\":{\"0\":7},\"name\":\"alice\",\"displayName\":\"Alice\"}}}"));
        List<PublicKeyCredentialSource> stored =
                CredentialDatabase.getDatabase(tab.getContext()).credentialDao().getAll();
        assertEquals(1, stored.size());
        assertEquals("login.example.com", stored.get(0).rpId);
        assertArrayEquals(stored.get(0).id, Base64.getUrlDecoder().decode(created.getString("rawId")));

        JSONObject assertion = resolved(callFromPage(tab, "get", "{\"publicKey\":{\"challenge\":{\"0\":9,\"1\":8},"
                + "\"rpId\":\"login.example.com\","
                + "\"allowCredentials\":[{\"type\":\"public-key\",\"id\":" + bytesAsJson(stored.get(0).id) + "}]}}"))
                .getJSONObject("response");
        byte[] authenticatorData = Base64.getUrlDecoder().decode(assertion.getString("authenticatorDataB64"));
        byte[] clientData = Base64.getUrlDecoder().decode(assertion.getString("clientDataJsonB64"));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(keyStore.getCertificate(stored.get(0).keyPairAlias).getPublicKey());
        verifier.update(authenticatorData);
        verifier.update(MessageDigest.getInstance("SHA-256").digest(clientData));
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(assertion.getString("signatureB64"))));
        assertTrue(new String(clientData).contains("\"type\":\"webauthn.get\""));

        // a sign-in that names no passkey is answered by the one kept for the site
        JSONObject unnamed = resolved(callFromPage(tab, "get", "{\"publicKey\":{\"challenge\":{\"0\":3},\"rpId\":\"login.example.com\"}}"))
                .getJSONObject("response");
        assertFalse(unnamed.getString("clientDataJsonB64").equals(assertion.getString("clientDataJsonB64")));
    }

    /** Of two passkeys the page allows, the one the user picks answers, under its own id. */
    @Test
    public void thePickedPasskeyAnswersUnderItsOwnId() throws Exception {
        WebView tab = openPage();
        for (String user : new String[]{"alice", "bob"}) {
            resolved(callFromPage(tab, "create", "{\"publicKey\":{\"challenge\":{\"0\":1},"
                    + "\"rp\":{\"id\":\"login.example.com\",\"name\":\"Example\"},"
                    + "\"user\":{\"id\":{\"0\":" + user.length() + "},\"name\":\"" + user + "\",\"displayName\":\"" + user + "\"}}}"));
        }
        List<PublicKeyCredentialSource> stored =
                CredentialDatabase.getDatabase(tab.getContext()).credentialDao().getAll();

        JSONObject assertion = resolved(callFromPage(tab, "get", "{\"publicKey\":{\"challenge\":{\"0\":9},"
                + "\"rpId\":\"login.example.com\",\"allowCredentials\":["
                + "{\"type\":\"public-key\",\"id\":" + bytesAsJson(stored.get(0).id) + "},"
                + "{\"type\":\"public-key\",\"id\":" + bytesAsJson(stored.get(1).id) + "}]}}", 1));
        assertArrayEquals(stored.get(1).id, Base64.getUrlDecoder().decode(assertion.getString("rawId")));
    }

    /** A relying party other than the page's host gets no credential. */
    @Test
    public void aRelyingPartyOtherThanThePageHostIsRefused() throws Exception {
        WebView tab = openPage();

        String answer = callFromPage(tab, "create", "{\"publicKey\":{\"challenge\":{\"0\":1},"
                + "\"rp\":{\"id\":\"evil.example\",\"name\":\"Evil\"},"
                + "\"user\":{\"id\":{\"0\":7},\"name\":\"alice\",\"displayName\":\"Alice\"}}}");

        assertFalse(String.valueOf(answer).contains("handleResolve"));
        assertTrue(CredentialDatabase.getDatabase(tab.getContext()).credentialDao().getAll().isEmpty());
    }

    /** A sign-in with no passkey kept, and a registration the key store fails, are rejected on the page. */
    @Test
    public void aFailedSignInOrRegistrationIsRejectedOnThePage() throws Exception {
        WebView tab = openPage();

        String signIn = callFromPage(tab, "get", "{\"publicKey\":{\"challenge\":{\"0\":9},"
                + "\"rpId\":\"login.example.com\",\"allowCredentials\":[]}}");
        assertTrue(signIn, String.valueOf(signIn).startsWith("javascript:webauthnbridge.handleReject(\"NotAllowedError"));

        Security.removeProvider("AndroidKeyStore");
        String registration = callFromPage(tab, "create", "{\"publicKey\":{\"challenge\":{\"0\":1},"
                + "\"rp\":{\"id\":\"login.example.com\",\"name\":\"Example\"},"
                + "\"user\":{\"id\":{\"0\":7},\"name\":\"alice\",\"displayName\":\"Alice\"}}}");
        assertTrue(registration, registration.startsWith("javascript:webauthnbridge.handleReject(\"Could not make a key pair"));
    }
}

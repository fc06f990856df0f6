/*
 * Answers a gateway certificate challenge with a client certificate obtained through the
 * MamAgentProvider content provider. The test builds an RSA certificate and packs it into a
 * password-protected PKCS12 blob. It installs the agent's package, stores app info and the blob in
 * the provider, then initializes SdkHolder so the agent is detected. It builds an HttpExchange
 * whose response carries a WWW-Authenticate challenge with a base64 nonce, and passes the
 * challenge to processPkinitRequest. The answer must be the nonce processed with the private key
 * under PKCS#1 padding, since decrypting it with the public key gives the nonce back.
 */
package com.pelvaro.mvpn.n;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Base64;

import com.pelvaro.mvpn.diagnostics.SdkHolder;
import com.pelvaro.mvpn.http.HttpExchange;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkSingletons;
import com.pelvaro.stubs.agent.MamAgentProvider;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;

import javax.crypto.Cipher;

import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PkinitOpsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void reset() throws Exception {
        PkinitOps.clearPkinit();
        SdkHolder.reset();
        MamSdkSingletons.clear();
    }

    @Test
    public void gatewayChallengeIsAnsweredWithTheClientCertificateTheAgentHandsOut() throws Exception {
        // the enrolment agent holds the app's client certificate (PKCS#12 and its password)
        HeldCertificate identity = new HeldCertificate.Builder().rsa2048().build();
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setKeyEntry("client", identity.keyPair().getPrivate(), "secret".toCharArray(),
                new Certificate[] {identity.certificate()});
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        p12.store(blob, "secret".toCharArray());
        PackageInfo agentApp = new PackageInfo();
        agentApp.packageName = MamAgentProvider.PACKAGE;
        // The package must be installed for the package manager to find the agent app before its
        // provider is set up.
        shadowOf(context.getPackageManager()).installPackage(agentApp);
        MamAgentProvider agent = Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY);
        Bundle info = new Bundle();
        info.putString("Policies", "<policies/>");
        // Policies are stored for this app's package before its certificate, and both are keyed by
        // the package name.
        agent.call("putAppInfo", context.getPackageName(), info);
        Bundle cert = new Bundle();
        cert.putByteArray("pkcs12", blob.toByteArray());
        cert.putString("password", "secret");
        agent.call("putCert", context.getPackageName(), cert);
        SdkHolder.initialize(context, null, null, null);
        assertEquals("SECURE_HUB", MamSdk.getAgent());

        byte[] nonce = "gateway-nonce-42".getBytes("UTF-8");
        HttpExchange exchange = new HttpExchange(true, HttpExchange.RequestLine.parse("GET /doc HTTP/1.1"),
                new HttpExchange.Headers(), null);
        // The challenge is a scheme token, a space, and the nonce in base64 with no line wraps.
        exchange.setResponseHeaders(HttpExchange.Headers.fromMap(Collections.singletonMap("WWW-Authenticate",
                Collections.singletonList("CitrixPKOp " + Base64.encodeToString(nonce, Base64.NO_WRAP)))));

        String answer = PkinitOps.processPkinitRequest(PkinitOps.getChallenge(exchange), exchange, context);

        // Answering the challenge also marks the exchange as having imported the certificate.
        assertTrue(exchange.isCertImported());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, identity.certificate().getPublicKey());
        assertArrayEquals(nonce, rsa.doFinal(Base64.decode(answer, Base64.NO_WRAP)));
    }
}

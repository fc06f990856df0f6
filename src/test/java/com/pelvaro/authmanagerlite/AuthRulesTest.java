package com.pelvaro.authmanagerlite;

import android.database.Cursor;

import com.pelvaro.authmanagerlite.authcode.PKCECodeVerifierUtil;
import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException;
import com.pelvaro.authmanagerlite.data.model.AuthChallenge;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.xml.AuthChallengeParser;
import com.pelvaro.authmanagerlite.sso.TokenContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the jobs rest on: challenge parsing, token expiry, caller trust, PKCE. */
@RunWith(RobolectricTestRunner.class)
public class AuthRulesTest {
    private ShadowContentProvider provider;

    @Before
    public void setUp() {
        com.pelvaro.stubs.keystore.AndroidKeyStoreStandIn.install();
        provider = Shadows.shadowOf(Robolectric.setupContentProvider(TokenContentProvider.class, "com.pelvaro.browser.tokenprovider"));
    }

    @Test
    public void challenge_parsedFromItsHeader_hintFallsBackToTheRequest() {
        AuthChallenge challenge = new AuthChallengeParser().parse(
                "VendorAuth realm=\"Store\", reqtokentemplate=\"\", reason=\"1\", locations=\"https://h.example/auth/requesttoken\", serviceroot-hint=\"\"",
                "https://h.example/store/resource");
        assertEquals("Store", challenge.getRealm());
        assertEquals(1, challenge.getReasonCode());
        assertEquals("https://h.example/auth/requesttoken", challenge.getTokenServiceUrl());
        assertEquals("https://h.example/store/resource", challenge.getServiceUrl());
        assertEquals("h.example", challenge.getAuthDomain());
        assertTrue(challenge.isValid());
        try {
            new AuthChallengeParser().parse("Basic realm=\"Store\"", "https://h.example/");
            fail("another scheme was parsed");
        } catch (Exception expected) {
            // only the auth manager's scheme is answered
            assertTrue(expected instanceof AuthChallengeException);
        }
        try {
            new AuthChallengeParser().parse("VendorAuth realm=\"Store\", reason=\"0\"", "https://h.example/");
            fail("a challenge without a service root hint was parsed");
        } catch (Exception expected) {
            // the hint is mandatory, only an empty one falls back
            assertTrue(expected instanceof AuthChallengeException);
        }
    }

    @Test
    public void token_validUntilItsExpiry() {
        long now = System.currentTimeMillis();
        assertTrue(new RequestTokenResponse("Store", "i", "e", "l", "t", now + 60_000, null, null).isTokenValid());
        assertFalse(new RequestTokenResponse("Store", "i", "e", "l", "t", now - 1, null, null).isTokenValid());
        assertFalse(new RequestTokenResponse("Store", "i", "e", "l", "", now + 60_000, null, null).isTokenValid());
    }

    @Test
    public void provider_answersTheAppItself_notAnUntrustedApp() {
        provider.setCallingPackage(RuntimeEnvironment.getApplication().getPackageName());
        Cursor own = RuntimeEnvironment.getApplication().getContentResolver().query(TokenContentProvider.USER_INFO_URI, null, null, null, null);
        assertNotNull(own);
        own.close();
        provider.setCallingPackage("com.example.untrusted");
        assertNull(RuntimeEnvironment.getApplication().getContentResolver().query(TokenContentProvider.USER_INFO_URI, null, null, null, null));
    }

    @Test
    public void pkce_s256ChallengeOfTheVerifier() {
        PKCECodeVerifierUtil pkce = new PKCECodeVerifierUtil();
        // RFC 7636, appendix B
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", pkce.deriveCodeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        String verifier = pkce.generateCodeVerifier();
        assertTrue(verifier, verifier.matches("[A-Za-z0-9_-]{43,128}"));
        assertFalse(verifier.equals(pkce.generateCodeVerifier()));
    }
}

/*
 * Exercises AuthHttpHandler against a GatewayStandIn that accepts the bearer "bearer-1". The probe
 * is expected to report an NSG gateway. Credential sign-in sets the NSC_AAAC cookie, followed by
 * set-client and configuration fetch. OAuth sign-in is tested separately, along with refusals for
 * a wrong bearer and for configurations that parseConfig rejects. Each test gets its own gateway,
 * which teardown stops.
 */
package com.pelvaro.sdk.appcore.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pelvaro.sdk.appcore.config.AuthResult2;
import com.pelvaro.sdk.appcore.config.ConnectionSettings;
import com.pelvaro.sdk.appcore.session.AuthSession;
import com.pelvaro.stubs.gateway.GatewayStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthHttpHandlerTest {
    private GatewayStandIn gateway;

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStandIn("bearer-1");
        gateway.trustAll();
    }

    @After
    public void tearDown() throws Exception {
        gateway.stop();
    }

    @Test
    public void credentialSignInThenSetClientAndConfiguration() throws Exception {
        assertEquals(GatewayProbe.GatewayType.NSG, GatewayProbe.probeGateway(gateway.getUrl()));
        AuthHttpHandler handler = new AuthHttpHandler(new ConnectionSettings(gateway.getUrl(), "bearer-1"));
        AuthSession session = new AuthSession(true, false);

        // The calls follow the sign-in order: login, then checkSetClient, then fetchConfig, all on
        // the same session.
        assertEquals(AuthResult2.SUCCESS, handler.login(session));
        assertNotNull(session.getCookie("NSC_AAAC"));
        assertEquals(AuthResult2.SUCCESS, handler.checkSetClient(session));
        assertEquals(AuthResult2.SUCCESS, handler.fetchConfig(session));
        // The route list comes from the configuration the gateway returned.
        assertEquals(Arrays.asList("10.0.0.0/8"), session.getConfiguration().getRouteList());
    }

    @Test
    public void oauthSignInEndsCredentialSignIn() throws Exception {
        // The settings carry no bearer, so only OAuth sign-in can succeed.
        AuthHttpHandler handler = new AuthHttpHandler(new ConnectionSettings(gateway.getUrl(), null));
        AuthSession session = new AuthSession(true, true);
        assertEquals(AuthResult2.SUCCESS, handler.oauthLogin(session));
        assertNotNull(session.getOAuthToken());
        assertEquals(AuthResult2.SUCCESS, handler.fetchConfig(session));
        // After OAuth sign-in, a credential login on the same session reports
        // ERROR_MISSING_CREDENTIALS.
        assertEquals(AuthResult2.ERROR_MISSING_CREDENTIALS, handler.login(session));
    }

    @Test
    public void refusedSignInsAndConfigurations() throws Exception {
        AuthHttpHandler wrongBearer = new AuthHttpHandler(new ConnectionSettings(gateway.getUrl(), "other"));
        AuthSession session = new AuthSession(true, false);
        // The gateway rejects the bearer "other", and the configuration fetch on that session is
        // then denied.
        assertEquals(AuthResult2.ERROR_INVALID_CREDENTIALS, wrongBearer.login(session));
        assertEquals(AuthResult2.ERROR_ACCESS_DENIED, wrongBearer.fetchConfig(session));

        AuthHttpHandler handler = new AuthHttpHandler(new ConnectionSettings(gateway.getUrl(), "bearer-1"));
        // a configuration for another gateway, and one without the gateway's address
        assertEquals(AuthResult2.ERROR_GATEWAY_UNREACHABLE, handler.parseConfig(
                "{\"gateway\":\"gw.other.example\",\"gatewayIP\":\"10.1.1.1\"}".getBytes(StandardCharsets.UTF_8), session));
        assertEquals(AuthResult2.ERROR_BAD_VPN_CONFIG, handler.parseConfig(
                "{\"gateway\":\"127.0.0.1\"}".getBytes(StandardCharsets.UTF_8), session));
        // A body that is not JSON gets the same result as a configuration naming another gateway.
        assertEquals(AuthResult2.ERROR_GATEWAY_UNREACHABLE, handler.parseConfig("<html/>".getBytes(StandardCharsets.UTF_8), session));
        // None of the refused configurations is stored on the session.
        assertNull(session.getConfiguration());
    }
}

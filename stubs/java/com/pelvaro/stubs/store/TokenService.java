/*
 * STAND-IN: the store's token service and its OIDC provider, for the auth manager. The real ones are
 * sign-in services that can't be had here; this adds their endpoints to a StoreServer on loopback and
 * answers from what the requests carry and what it issued itself:
 *   - GET  {STORE_PATH}/resource   a protected resource: 200 with a valid secondary token
 *                                  ("Authorization: VendorAuth <token>"), else 401 and a challenge for
 *                                  the store realm, whose token service is /auth/requesttoken;
 *   - POST /auth/requesttoken      requesttoken for a realm: with a valid primary token a token for the
 *                                  asked-for service, else 401 and a challenge for the primary realm,
 *                                  whose token service is /auth/authenticate;
 *   - POST /auth/authenticate      with a valid OIDC access token ("Bearer") the primary token, else 300
 *                                  (a login is needed) with the one login choice, explicit forms; a
 *                                  destroytoken body there (the primary token's service) forgets that
 *                                  token, as POST /auth/destroytoken does;
 *   - explicit forms: POST /auth/explicitforms starts a login session (cookie) and answers with its
 *     WebView credential (start page, post-back); GET /auth/explicitforms/login (the sign-in page)
 *     redirects to the _ri address with a one-time webviewResponseId; POST /auth/explicitforms/postback
 *     with the session's cookie and that id gives the primary token;
 *   - GET  /auth/weblogoff         the web sign-out page a token names (webLogoffUrl): 200, a page;
 *   - GET  /oidc/.well-known/openid-configuration, GET /oidc/authorize (code for a PKCE S256 challenge,
 *     redirected to redirect_uri with the state), POST /oidc/token (authorization_code with the
 *     code_verifier, refresh_token), POST /oidc/revoke.
 * Tokens are random, kept in memory with their expiry; answers take the media type the request named.
 */
package com.pelvaro.stubs.store;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TokenService {

    public static final String SCHEME = "VendorAuth";
    public static final String STORE_REALM = "Store";
    public static final String PRIMARY_REALM = "Primary";
    public static final String RESOURCE_PATH = StoreServer.STORE_PATH + "/resource";
    public static final String REQUEST_TOKEN_PATH = "/auth/requesttoken";
    public static final String AUTHENTICATE_PATH = "/auth/authenticate";
    public static final String DESTROY_TOKEN_PATH = "/auth/destroytoken";
    public static final String EXPLICIT_FORMS_PATH = "/auth/explicitforms";
    public static final String EXPLICIT_FORMS_LOGIN_PATH = EXPLICIT_FORMS_PATH + "/login";
    public static final String EXPLICIT_FORMS_POSTBACK_PATH = EXPLICIT_FORMS_PATH + "/postback";
    public static final String WEB_LOGOFF_PATH = "/auth/weblogoff";
    public static final String DISCOVERY_PATH = "/oidc/.well-known/openid-configuration";
    public static final String AUTHORIZE_PATH = "/oidc/authorize";
    public static final String TOKEN_PATH = "/oidc/token";
    public static final String REVOKE_PATH = "/oidc/revoke";

    private static final long LIFETIME_MILLIS = 24L * 60 * 60 * 1000;

    private final StoreServer store;
    private final SecureRandom random = new SecureRandom();
    /** token -> [realm, expiry millis] */
    private final Map<String, Object[]> dsTokens = new ConcurrentHashMap<>();
    /** access token -> expiry millis */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();
    /** code -> code_challenge */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** explicit-forms session -> [for-service, requested-lifetime, webviewResponseId or null] */
    private final Map<String, String[]> formSessions = new ConcurrentHashMap<>();
    public volatile int tokenRequests;
    /** The for-service-url of the last token given for a realm. */
    public volatile String lastForServiceUrl;

    public TokenService(StoreServer store) {
        this.store = store;
        store.route("GET", RESOURCE_PATH, this::resource);
        store.route("POST", REQUEST_TOKEN_PATH, this::requestToken);
        store.route("POST", AUTHENTICATE_PATH, this::authenticate);
        store.route("POST", DESTROY_TOKEN_PATH, this::destroyToken);
        store.route("POST", EXPLICIT_FORMS_PATH, this::explicitForms);
        store.route("GET", EXPLICIT_FORMS_LOGIN_PATH, this::explicitFormsLogin);
        store.route("POST", EXPLICIT_FORMS_POSTBACK_PATH, this::explicitFormsPostBack);
        store.route("GET", WEB_LOGOFF_PATH, request -> new StoreServer.Response(200, "text/html", "<html><body>Signed out</body></html>"));
        store.route("GET", DISCOVERY_PATH, request -> new StoreServer.Response(200, "application/json", discovery()));
        store.route("GET", AUTHORIZE_PATH, this::authorize);
        store.route("POST", TOKEN_PATH, this::token);
        store.route("POST", REVOKE_PATH, request -> {
            refreshTokens.remove(form(request.bodyText()).getOrDefault("token", ""));
            return new StoreServer.Response(200, "text/plain", "");
        });
    }

    /** A refresh token the provider accepts, as a host that signed in before would hold it. */
    public String issueRefreshToken() {
        String token = newToken();
        refreshTokens.put(token, true);
        return token;
    }

    public boolean isRefreshTokenActive(String token) {
        return refreshTokens.containsKey(token);
    }

    public boolean isDsTokenActive(String token) {
        return dsTokens.containsKey(token);
    }

    public String discoveryUrl() {
        return store.url(DISCOVERY_PATH);
    }

    private StoreServer.Response resource(StoreServer.Request request) {
        if (validDsToken(request, STORE_REALM)) {
            return new StoreServer.Response(200, "text/plain", "resource");
        }
        return challenge(401, STORE_REALM, store.url(REQUEST_TOKEN_PATH), store.url(StoreServer.STORE_PATH), "");
    }

    private StoreServer.Response requestToken(StoreServer.Request request) {
        tokenRequests++;
        if (validDsToken(request, PRIMARY_REALM)) {
            lastForServiceUrl = element(request.bodyText(), "for-service-url");
            return tokenResponse(request, element(request.bodyText(), "for-service"));
        }
        return challenge(401, PRIMARY_REALM, store.url(AUTHENTICATE_PATH), store.url(REQUEST_TOKEN_PATH), "");
    }

    private StoreServer.Response authenticate(StoreServer.Request request) {
        if (request.bodyText().contains("<destroytoken")) {
            return destroyToken(request);
        }
        String authorization = request.header("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            Long expiry = accessTokens.get(authorization.substring("Bearer ".length()));
            if (expiry != null && expiry > System.currentTimeMillis()) {
                return tokenResponse(request, element(request.bodyText(), "for-service"));
            }
        }
        return new StoreServer.Response(300, "application/xml", "<requesttokenchoices><choices><choice><protocol>ExplicitForms</protocol>"
                + "<location>" + store.url(EXPLICIT_FORMS_PATH) + "</location></choice></choices></requesttokenchoices>");
    }

    private StoreServer.Response explicitForms(StoreServer.Request request) {
        String session = newToken();
        formSessions.put(session, new String[] {element(request.bodyText(), "for-service"), element(request.bodyText(), "requested-lifetime"), null});
        String body = "<AuthenticateResponse><AuthenticationRequirements><Requirements><Requirement><Credential>"
                + "<Type>webview</Type><StartUrl>" + store.url(EXPLICIT_FORMS_LOGIN_PATH) + "</StartUrl>"
                + "<PostBack>" + EXPLICIT_FORMS_POSTBACK_PATH + "</PostBack><CancelPostBack>" + EXPLICIT_FORMS_PATH + "/cancel</CancelPostBack>"
                + "</Credential></Requirement></Requirements></AuthenticationRequirements></AuthenticateResponse>";
        return new StoreServer.Response(200, "application/vnd.vendor.authenticateresponse-1+xml", body)
                .header("Set-Cookie", "FormsSession=" + session + "; Path=/auth; Secure; HttpOnly");
    }

    /** The sign-in page: the user signs in (for the open sessions), the page sends the browser to _ri with the response id. */
    private StoreServer.Response explicitFormsLogin(StoreServer.Request request) {
        String resume = form(request.query == null ? "" : request.query).get("_ri");
        String responseId = newToken();
        for (String[] session : formSessions.values()) {
            if (session[2] == null) {
                session[2] = responseId;
            }
        }
        return new StoreServer.Response(302, "text/plain", "").header("Location", resume + "?webviewResponseId=" + responseId);
    }

    private StoreServer.Response explicitFormsPostBack(StoreServer.Request request) {
        Matcher cookie = Pattern.compile("FormsSession=([^;\\s]+)").matcher(String.valueOf(request.header("Cookie")));
        String[] session = cookie.find() ? formSessions.remove(cookie.group(1)) : null;
        if (session == null || session[2] == null || !session[2].equals(form(request.bodyText()).get("webviewResponseId"))) {
            return new StoreServer.Response(403, "text/plain", "");
        }
        return tokenResponse("application/vnd.vendor.requesttokenresponse+xml", session[0], session[1]);
    }

    private StoreServer.Response destroyToken(StoreServer.Request request) {
        String token = element(request.bodyText(), "token");
        return new StoreServer.Response(dsTokens.remove(token) != null ? 200 : 404, "text/plain", "");
    }

    private StoreServer.Response authorize(StoreServer.Request request) {
        Map<String, String> query = form(request.query == null ? "" : request.query);
        if (!"S256".equals(query.get("code_challenge_method")) || query.get("code_challenge") == null) {
            return new StoreServer.Response(400, "text/plain", "PKCE S256 required");
        }
        String code = newToken();
        codes.put(code, query.get("code_challenge"));
        String location = query.get("redirect_uri") + "?code=" + code + "&state=" + query.get("state");
        return new StoreServer.Response(302, "text/plain", "").header("Location", location);
    }

    private StoreServer.Response token(StoreServer.Request request) throws java.io.IOException {
        Map<String, String> form = form(request.bodyText());
        String grant = form.getOrDefault("grant_type", "");
        if (grant.equals("refresh_token")) {
            if (refreshTokens.remove(form.getOrDefault("refresh_token", "")) == null) {
                return new StoreServer.Response(400, "application/json", "{\"error\":\"invalid_grant\"}");
            }
        } else if (grant.equals("authorization_code")) {
            String challenge = codes.remove(form.getOrDefault("code", ""));
            if (challenge == null || !challenge.equals(s256(form.getOrDefault("code_verifier", "")))) {
                return new StoreServer.Response(400, "application/json", "{\"error\":\"invalid_grant\"}");
            }
        } else {
            return new StoreServer.Response(400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
        }
        String access = newToken();
        accessTokens.put(access, System.currentTimeMillis() + 3600_000L);
        String refresh = issueRefreshToken();
        return new StoreServer.Response(200, "application/json",
                "{\"access_token\":\"" + access + "\",\"expires_in\":3600,\"token_type\":\"Bearer\",\"refresh_token\":\"" + refresh + "\"}");
    }

    private String discovery() {
        return "{\"authorization_endpoint\":\"" + store.url(AUTHORIZE_PATH) + "\","
                + "\"token_endpoint\":\"" + store.url(TOKEN_PATH) + "\","
                + "\"revocation_endpoint\":\"" + store.url(REVOKE_PATH) + "\","
                + "\"scopes_supported\":[\"openid\",\"offline_access\"],"
                + "\"response_types_supported\":[\"code\"],"
                + "\"grant_types_supported\":[\"authorization_code\",\"refresh_token\"],"
                + "\"code_challenge_methods_supported\":[\"S256\"]}";
    }

    private boolean validDsToken(StoreServer.Request request, String realm) {
        String authorization = request.header("Authorization");
        if (authorization == null || !authorization.startsWith(SCHEME + " ")) {
            return false;
        }
        Object[] entry = dsTokens.get(authorization.substring(SCHEME.length() + 1));
        return entry != null && realm.equals(entry[0]) && (Long) entry[1] > System.currentTimeMillis();
    }

    private StoreServer.Response challenge(int code, String realm, String tokenService, String serviceRoot, String reason) {
        String value = SCHEME + " realm=\"" + realm + "\", reqtokentemplate=\"\", reason=\"" + (reason.isEmpty() ? "0" : reason)
                + "\", locations=\"" + tokenService + "\", serviceroot-hint=\"" + serviceRoot + "\"";
        return new StoreServer.Response(code, "text/plain", "").header("WWW-Authenticate", value);
    }

    /** A token for the realm in the body, of the lifetime asked for (else a day), in the media type's answer form. */
    private StoreServer.Response tokenResponse(StoreServer.Request request, String forService) {
        return tokenResponse(answerType(request.header("Content-Type")), forService, element(request.bodyText(), "requested-lifetime"));
    }

    private StoreServer.Response tokenResponse(String type, String forService, String requestedLifetime) {
        long lifetime = lifetimeMillis(requestedLifetime);
        String token = newToken();
        long now = System.currentTimeMillis();
        dsTokens.put(token, new Object[] {forService, now + lifetime});
        String body = "<requesttokenresponse><for-service>" + forService + "</for-service>"
                + "<issued>" + iso(now) + "</issued><expiry>" + iso(now + lifetime) + "</expiry>"
                + "<lifetime>" + requestedLifetime + "</lifetime>"
                + "<token>" + token + "</token><webLogoffUrl>" + store.url(WEB_LOGOFF_PATH) + "</webLogoffUrl></requesttokenresponse>";
        return new StoreServer.Response(200, type, body);
    }

    /** application/vnd.x.requesttoken+xml; charset=utf-8 -> application/vnd.x.requesttokenresponse+xml */
    private static String answerType(String requestType) {
        String type = requestType == null ? "application/xml" : requestType.split(";")[0].trim();
        return type.endsWith("+xml") ? type.substring(0, type.length() - 4) + "response+xml" : type;
    }

    private static long lifetimeMillis(String lifetime) {
        Matcher m = Pattern.compile("(?:(\\d+)\\.)?(\\d\\d):(\\d\\d):(\\d\\d)").matcher(lifetime);
        if (!m.matches()) {
            return LIFETIME_MILLIS;
        }
        long days = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        return (((days * 24 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 60 + Long.parseLong(m.group(4))) * 1000;
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}

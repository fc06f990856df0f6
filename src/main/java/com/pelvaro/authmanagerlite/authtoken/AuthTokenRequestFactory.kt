/*
 * Builds the request bodies, header values and URL strings for a token exchange. Request-token and
 * destroy-token bodies come from XML templates filled with String.format, and both are sent with
 * one XML media type. URL helpers reduce an address to scheme, host and any non-default port, or
 * HTML-encode its query so it can sit inside XML. Web view tokens are cut at "=" and placed in a
 * form-encoded body, while the remaining helpers check response content types and build
 * authorization header values.
 */
package com.pelvaro.authmanagerlite.authtoken

import android.text.TextUtils
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Response
import java.net.URI
import java.net.URISyntaxException
import java.net.URL

class AuthTokenRequestFactory {
    companion object

    /**
     * Filled by buildRequestTokenBody: the first %s is the service and the second is the
     * query-encoded service url.
     */
    private var requestTokenTemplate =
        "<requesttoken xmlns=\"http://vendor.example/delivery-services/1-0/auth/requesttoken\">\n" +
                "                                             <for-service>%s</for-service>\n" +
                "                                             <for-service-url>%s</for-service-url>\n" +
                "                                             <reqtokentemplate />\n" +
                "                                             <requested-lifetime>1.00:00:00</requested-lifetime>\n" +
                "                                        </requesttoken>"
    private var destroyTokenTemplate =
        "<destroytoken xmlns=\"http://vendor.example/delivery-services/1-0/auth/destroytoken\">\n" +
                "                                                <token>%s</token>\n" +
                "                                            </destroytoken>"

    private val contentType = "application/vnd.vendor.requesttoken+xml; charset=utf-8"

    /**
     * Form body sent back with the web view response id; StateContext is left empty.
     */
    private val webViewBodyFormat = "StateContext=&webviewResponseId=%s"

    private val headerContentType = "content-type"
    private val formContentType = "application/x-www-form-urlencoded"

    private val httpPrefix = "http:"
    private val httpsPrefix = "https:"

    private fun buildBaseUrl(uri: URI): String {
        return String.format("%s://%s%s", uri.scheme, uri.host, getPortSuffix(uri))
    }

    private fun getPortSuffix(uri: URI): String {
        val protocol = uri.scheme
        val port = uri.port
        // default ports of http and https are left out
        return if (protocol == "http" && port == 80)
            ""
        else if (protocol == "https" && port == 443)
            ""
        else if (port != -1)
            ":$port"
        else
            ""
    }

    /**
     * HTML-encodes the query of the given url; a url without a query is returned unchanged.
     */
    fun encodeQueryInUrl(url: String): String {
        // The query is read through this object so the method can tell whether there is one at
        // all.
        val url1 = citrix.java.net.URL.createObject(url)
        return if (citrix.java.net.URL.getQuery(url1) != null) {
            // The query is HTML-encoded because the url is placed inside an XML element. For
            // example, "a=1&b=2" becomes "a=1&amp;b=2". Scheme, authority, path and fragment are
            // passed through as they are.
            val uri = URI(citrix.java.net.URL.getProtocol(url1), citrix.java.net.URL.getAuthority(url1), citrix.java.net.URL.getPath(url1), TextUtils.htmlEncode(citrix.java.net.URL.getQuery(url1)), citrix.java.net.URL.getRef(url1))
            // The multi-argument URI constructor quotes characters that are not legal in each
            // component, so the result can differ from the input in more than the query.
            uri.toString()
        }
        else url
    }

    fun appendToBaseUrl(uri: URI, appendUrl: String): String {
        val baseUrl = buildBaseUrl(uri)
        return String.format("%s%s", baseUrl, appendUrl)
    }

    fun toBaseUrlString(url: URL): String {
        try {
            val uri = citrix.java.net.URL.toURI(url)
            return buildBaseUrl(uri)
        } catch (e: URISyntaxException) {
            // If the url cannot be turned into a URI, a fixed https address stands in, so the
            // method always returns a base string instead of throwing.
            val fallbackUri = citrix.java.net.URL.toURI(citrix.java.net.URL.createObject("https://www.vendor.example"))
            return buildBaseUrl(fallbackUri)
        }
    }

    /**
     * Each call returns a new map with exactly three entries, and tokenTypeHint defaults to
     * "refresh_token".
     */
    fun buildTokenParams(
        refreshToken: String,
        clientId: String,
        tokenTypeHint: String = "refresh_token"
    ): HashMap<String, String> {
        return hashMapOf<String, String>().apply {
            put("client_id", clientId)
            put("token", refreshToken)
            put("token_type_hint", tokenTypeHint)
        }
    }

    fun buildRequestTokenBody(authChallenge: AuthChallenge): RequestBody {
        return RequestBody.create(
            MediaType.parse(contentType),
            String.format(
                requestTokenTemplate,
                authChallenge.forService(),
                encodeQueryInUrl(authChallenge.forServiceUrl())
            )
        )
    }

    fun isRequestTokenResponse(responseBody: Response<String>): Boolean {
        // OkHttp matches the header name without regard to case, but the value must match exactly,
        // so a value with an added charset parameter returns false.
        return responseBody.headers()[headerContentType] == "application/vnd.vendor.requesttokenresponse+xml"
    }

    fun buildDestroyTokenBody(token: String): RequestBody {
        // The token goes into the template as given, and it is sent with the same media type as
        // the request-token body.
        return RequestBody.create(MediaType.parse(contentType), String.format(destroyTokenTemplate, token))
    }

    fun isAuthenticateResponse(responseBody: Response<String>): Boolean {
        return responseBody.headers()[headerContentType] == "application/vnd.vendor.authenticateresponse-1+xml"
    }

    fun citrixAuthHeader(token: String): String {
        return "VendorAuth $token"
    }

    fun bearerHeader(token: String): String {
        return "Bearer $token"
    }

    /**
     * Splits the token at "=" and returns the second part.
     */
    fun extractToken(token: String): String {
        // Trailing empty parts are dropped: "id=abc" gives ["id", "abc"], "a=b=c" gives "b", and
        // both "abc" and "id=" leave one part, so reading index 1 throws.
        val cleanToken = token.split("=".toRegex()).dropLastWhile { it.isEmpty() }
        return cleanToken.toTypedArray()[1]
    }

    fun formatWebViewToken(token: String): String {
        return String.format(webViewBodyFormat, token)
    }

    fun buildWebViewBody(webViewToken: String): RequestBody {
        val extractedToken = extractToken(webViewToken)
        // For "id=abc" the body is "StateContext=&webviewResponseId=abc".
        return RequestBody.create(MediaType.parse(formContentType), formatWebViewToken(extractedToken))
    }

    fun isHttpUrl(serviceHintUrl: String): Boolean {
        return serviceHintUrl.startsWith(httpPrefix)
    }

    fun toHttpsUrl(serviceHintUrl: String): String {
        return serviceHintUrl.replaceFirst(httpPrefix, httpsPrefix)
    }
}

/*
 * Declares the Retrofit calls used to request and destroy authentication tokens with
 * vendor-specific XML media types, plus generic verb helpers. Every method takes an absolute
 * address through @Url, so no base-URL paths are fixed here. Each call returns an unexecuted Call
 * that the caller runs with execute or enqueue. Token methods expose the body as a String, while
 * the generic helpers return a raw ResponseBody, which the caller must close.
 */
package com.pelvaro.authmanagerlite.network

import java.util.HashMap

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.OPTIONS
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface AuthApi {
    /**
     * The Accept header lists two media types, so a success may carry either a token response or a
     * choices document, and callers must tell them apart by content.
     */
    @Headers(
        "Accept: application/vnd.citrix.requesttokenresponse+xml,application/vnd.citrix.requesttokenchoices+xml",
        "x-citrix-am-credentialtypes: none, webview"
    )
    @POST
    fun postAuthenticate(@Url url: String, @Body body: RequestBody): Call<String>

    @Headers(
        "Content-Type: application/vnd.citrix.destroytoken+xml",
        "Accept: application/vnd.citrix.destroytokenresponse+xml"
    )
    /**
     * The authHeader value is sent verbatim as Authorization, so the caller supplies the full
     * scheme and credential.
     */
    @POST
    fun destroyToken(@Url url: String, @Body body: RequestBody, @Header("Authorization") authHeader: String): Call<String>

    @Headers(
        "Accept: application/vnd.citrix.requesttokenresponse+xml,application/vnd.citrix.requesttokenchoices+xml"
    )
    @POST
    fun postTokenRequestWithAuth(@Header("Authorization") authHeader: String, @Url url: String, @Body body: RequestBody): Call<String>

    @Headers(
        "Accept: application/vnd.citrix.requesttokenresponse+xml",
        "x-citrix-am-labeltypes: confirmation,error,heading,information,none,plain,warning"
    )
    /**
     * The cookie string is sent unchanged as one header, and this call accepts only the token
     * response type, unlike the other requesttoken posts.
     */
    @POST
    fun postTokenRequestWithCookie(@Header("cookie") cookie: String, @Url url: String, @Body body: RequestBody): Call<String>

    /**
     * The empty default map lets Kotlin callers omit headers, and Retrofit then adds none.
     */
    @GET
    fun getRequest(
        @Url url: String,
        @HeaderMap headers: Map<String, String> = HashMap()
    ): Call<ResponseBody>

    /**
     * Retrofit requires HEAD methods to declare Void, since a HEAD response has no body to
     * convert.
     */
    @HEAD
    fun headRequest(
        @Url url: String,
        @HeaderMap headers: Map<String, String>
    ): Call<Void>

    @OPTIONS
    fun optionsRequest(
        @Url url: String,
        @HeaderMap headers: Map<String, String> = HashMap(),
        @QueryMap queryParams: Map<String, String> = HashMap()
    ): Call<ResponseBody>

    @POST
    fun postRequest(
        @Url url: String,
        @HeaderMap headers: Map<String, String> = HashMap(),
        @QueryMap queryParams: Map<String, String> = HashMap(),
        @Body body: RequestBody = RequestBody.create(null, ByteArray(0)),
    ): Call<ResponseBody>

    @PUT
    fun putRequest(
        @Url url: String,
        @HeaderMap headers: Map<String, String> = HashMap(),
        @QueryMap queryParams: Map<String, String> = HashMap(),
        @Body body: RequestBody = RequestBody.create(null, ByteArray(0))
    ): Call<ResponseBody>

    @PATCH
    fun patchRequest(
        @Url url: String,
        @HeaderMap headers: Map<String, String> = HashMap(),
        @QueryMap queryParams: Map<String, String> = HashMap(),
        @Body body: RequestBody = RequestBody.create(null, ByteArray(0))
    ): Call<ResponseBody>

    @DELETE
    fun deleteRequest(
        @Url url: String,
        @HeaderMap headers: Map<String, String> = HashMap(),
        @QueryMap queryParams: Map<String, String> = HashMap()
    ): Call<ResponseBody>

    /**
     * Each map entry becomes one url-encoded form field, and Retrofit sets the form Content-Type
     * itself.
     */
    @FormUrlEncoded
    @POST
    fun postForm(@Url url: String, @FieldMap formParams: Map<String, String>): Call<String>

    /**
     * The requesttoken post with an OIDC access token as bearer.
     */
    @Headers(
        "Accept: application/vnd.citrix.requesttokenresponse+xml,application/vnd.citrix.requesttokenchoices+xml"
    )
    @POST
    fun postAuthToken(@Header("Authorization") bearerHeader: String, @Url url: String, @Body body: RequestBody): Call<String>

    /**
     * Revokes a token at the OIDC revocation endpoint (form post).
     */
    @FormUrlEncoded
    @POST
    fun revokeToken(@Url url: String?, @FieldMap params: Map<String, String>): Call<String>
}

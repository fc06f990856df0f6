/*
 * HTTP methods for the request a token is wanted for; TokenRequestParams defaults to GET.
 */
package com.pelvaro.authmanagerlite.data.model

enum class RequestType {
    HEAD, GET, POST, PUT, DELETE, OPTIONS, PATCH
}

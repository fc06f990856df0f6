/*
 * Gson model for an error payload's "error" field, null when absent.
 */
package com.pelvaro.authmanagerlite.data.model

import com.google.gson.annotations.SerializedName

data class ErrorBody (
    @SerializedName("error")
    var error : String? = null
)

package com.pelvaro.authmanagerlite.common.exceptions

/**
 * An HTTP status the flow has no branch for.
 */
class UnexpectedResponseCode(val code: Int) : Throwable("Unexpected response code $code")

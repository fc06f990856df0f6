package com.pelvaro.authmanagerlite.common.exceptions

/**
 * A response whose content type is not the one the flow expects.
 */
class UnexpectedResponseType(message: String) : Throwable(message)

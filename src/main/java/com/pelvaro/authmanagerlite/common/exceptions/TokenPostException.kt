/*
 * Throwable with a message and a cause that may be null.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class TokenPostException(message: String, error: Throwable?) : Throwable(message, error)

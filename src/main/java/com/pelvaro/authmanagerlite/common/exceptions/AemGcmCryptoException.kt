/*
 * Throwable subclass wrapping a message and the underlying error as its cause.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class AemGcmCryptoException(message: String, error: Throwable) : Throwable(message, error)

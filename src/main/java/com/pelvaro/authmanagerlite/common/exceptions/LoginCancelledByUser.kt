/*
 * Throwable built from a message, or from a cause with null message.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class LoginCancelledByUser : Throwable {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(null, cause)
}

/*
 * A Throwable with the fixed message "TokenExpiredError" and no cause.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class TokenExpiredError : Throwable("TokenExpiredError")

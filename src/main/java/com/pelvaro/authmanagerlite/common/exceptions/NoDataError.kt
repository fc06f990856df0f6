/*
 * A Throwable with the fixed message "NoDataError" and no cause.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class NoDataError : Throwable("NoDataError")

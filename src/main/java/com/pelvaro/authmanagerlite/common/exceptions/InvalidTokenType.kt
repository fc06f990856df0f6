/*
 * Plain Throwable, outside the AMLException hierarchy, carrying only a message.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class InvalidTokenType(message: String) : Throwable(message)

/*
 * Plain Throwable carrying only a message, outside the AMLException hierarchy.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class UnexpectedChallengeReason(message: String) : Throwable(message)

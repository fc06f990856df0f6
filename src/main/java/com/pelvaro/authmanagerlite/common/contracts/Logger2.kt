/*
 * Logging contract: info, warning and debug calls, each with a tag and message.
 */
package com.pelvaro.authmanagerlite.common.contracts

interface Logger2 {
    fun logInfo(tag: String, message: String)
    fun logWarning(tag: String, message: String)
    fun logDebug(tag: String, message: String)
}

/*
 * Logging contract with debug and warning levels, each taking a tag and a message.
 */
package com.pelvaro.browserview.logging

interface Logger2 {
    fun logDebug(tag: String, message: String)
    fun logWarning(tag: String, message: String)
}

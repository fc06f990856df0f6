package com.pelvaro.workspace.helper.common

/**
 * Logger used by the workspace helper, tag first.
 */
interface ILogger {
    fun debug(tag: String, message: String)
    fun info(tag: String, message: String)
    fun error(tag: String, message: String)
}

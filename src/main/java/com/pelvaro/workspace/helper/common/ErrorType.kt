/*
 * An enum of two error kinds: server failure and XML parsing failure.
 */
package com.pelvaro.workspace.helper.common

enum class ErrorType {
    SERVER_ERROR,
    XML_PARSING_ERROR
}

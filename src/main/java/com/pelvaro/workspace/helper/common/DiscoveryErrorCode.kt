/*
 * An enum of five discovery error codes, with UNKNOWN_ERROR first at ordinal 0.
 */
package com.pelvaro.workspace.helper.common

enum class DiscoveryErrorCode {
    UNKNOWN_ERROR,
    HEADER_NOT_FOUND,
    HEADER_RESPONSE_ERROR,
    DISCOVERY_DOC_NOT_FOUND,
    ACCOUNT_RECORD_NOT_FOUND
}

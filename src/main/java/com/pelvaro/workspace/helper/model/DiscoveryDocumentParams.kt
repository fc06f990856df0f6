/*
 * Immutable parameter set; every field defaults to empty string or false.
 */
package com.pelvaro.workspace.helper.model

data class DiscoveryDocumentParams(
    val url: String = "",
    val serviceName: String = "",
    val fetchAccount: Boolean = false,
    val discoveryServiceUrl: String = "",
)

/*
 * Mutable discovery result; valid only when both endpoint strings are non-empty, services
 * unchecked.
 */
package com.pelvaro.workspace.helper.model

data class CtxStoreDiscoveryDocument(
    var endPoint: String = "",
    var authEndpoint: String = "",
    var listOfServices: List<DiscoveryDocumentService> = listOf(),
) {
    fun isValid(): Boolean {
        return endPoint.isNotEmpty() && authEndpoint.isNotEmpty()
    }
}

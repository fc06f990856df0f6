/*
 * A plain mutable record of a discovered service, with every field defaulting to an empty string.
 */
package com.pelvaro.workspace.helper.model

data class DiscoveryDocumentService(
    var srid: String = "",
    var name: String = "",
    var address: String = "",
    var storeType: String = ""
)

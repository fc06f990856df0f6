/*
 * Holds one discovery outcome: a DiscoveryService that is empty by default, plus nullable fields
 * for the store document and storefront instance.
 */
package com.pelvaro.workspace.helper.model

data class DiscoveryDocumentResult(var discoveryService: DiscoveryService = DiscoveryService(),
                                   var ctxStoreDiscoveryDocument : CtxStoreDiscoveryDocument? = null,
                                   var storeFrontInstance: String? = null)

/*
 * Describes one discovered store, and isValid decides whether the record is complete enough to
 * use.
 */
package com.pelvaro.workspace.helper.model

data class DiscoveryService (var storeId:String = "",
                             var storeName:String = "",
                             var url: String = "",
                             var type: String = "",
                             var storeGuid:String ="",
                             var customerId:String ="")
    {
        companion object
        {
            const val STORE_NAME = "Store"
            const val STORE_TYPE = "Store"
        }
        /**
         * Returns true only when all five string fields are non-empty and type exactly equals
         * STORE_TYPE, matching case. A default-constructed instance always fails because every
         * field starts empty.
         */
        fun isValid() :Boolean {
            return storeId.isNotEmpty() &&
                    storeName.isNotEmpty() &&
                    url.isNotEmpty() &&
                    storeGuid.isNotEmpty() &&
                    customerId.isNotEmpty() &&
                    type == STORE_TYPE
        }
    }

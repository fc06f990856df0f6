/*
 * A store URL paired with its auth domain, which may be null.
 */
package com.pelvaro.authmanagerlite.data.model

data class StoreInfo(val storeUrl: String, val authDomain: String?)

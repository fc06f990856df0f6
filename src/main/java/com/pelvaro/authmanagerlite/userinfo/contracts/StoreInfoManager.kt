package com.pelvaro.authmanagerlite.userinfo.contracts

import com.pelvaro.authmanagerlite.data.model.StoreInfo

import io.reactivex.Observable

/**
 * provides info about the store
 */
interface StoreInfoManager {
    /**
     * @return StoreInfo object
     */
    fun getStoreInfo(): StoreInfo?

    /**
     * @return hubUrl
     */
    fun observeStoreUrl(): Observable<String>

    /**
     * Sets the store url
     */
    fun setStoreUrl(hubUrl: String)

    /**
     * @return StoreInfo object
     */
    fun observeStoreInfo(): Observable<StoreInfo>

    /**
     * hasPreference tells a missing key apart from one whose getPreference value is null.
     */
    fun hasPreference(key: String): Boolean
    fun getPreference(key: String): String?
}

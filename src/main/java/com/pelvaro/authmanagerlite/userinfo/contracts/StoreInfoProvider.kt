package com.pelvaro.authmanagerlite.userinfo.contracts

import com.pelvaro.authmanagerlite.data.model.StoreInfo

import io.reactivex.Observable

/**
 * provides info about the store
 */
interface StoreInfoProvider {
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
     * The nullable return lets callers tell an unset preference apart from a stored value.
     */
    fun getPreference(preferenceName: String): String?
}

/*
 * Supplies the active store URL and its auth domain from the injected user-info storage as RxJava
 * observables, failing with NoDataError when either is absent. observeStoreInfo chains on
 * observeStoreUrl, so the domain lookup runs only after a non-empty URL is found. setStoreUrl
 * writes the value that both observables later read.
 */
package com.pelvaro.authmanagerlite.userinfo.db

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.userinfo.contracts.StoreInfoProvider
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoStorage
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named

class ActiveStoreSource : AMLKoinComponent, StoreInfoProvider {
    private val userInfoDbOperationHelperImpl: UserInfoStorage by inject(qualifier = named("userInfoDBHelperName"))

    private val logger: Logger2 by inject()

    private val logTag = "UserInfoDbSource"

    override fun observeStoreUrl(): Observable<String> {
        // Observable.create runs this block on each subscription, so every subscriber reads
        // storage again rather than sharing one cached result.
        return Observable.create { emitter ->
            val storeUrl = userInfoDbOperationHelperImpl.getCurrentUser()
            // Both a null and an empty URL count as missing and take the error branch.
            if (storeUrl?.isNotEmpty() == true) {
                logger.logInfo(logTag, "!@ Found active store in db ...")
                emitter.onNext(storeUrl)
                emitter.onComplete()
            } else {
                logger.logDebug(logTag, "!@ No active store in db ...")
                // tryOnError does not throw when the downstream is already disposed.
                emitter.tryOnError(NoDataError())
            }
        }
    }

    override fun setStoreUrl(url: String) {
        userInfoDbOperationHelperImpl.setCurrentUser(url)
    }

    override fun observeStoreInfo(): Observable<StoreInfo> {
        return observeStoreUrl().flatMap { storeUrl ->
            Observable.create { emitter ->
                val authDomain = userInfoDbOperationHelperImpl.getUserProperty(storeUrl)
                // Storage is keyed by the store URL; only null fails here, so an empty domain is
                // still emitted.
                if (authDomain != null) {
                    emitter.onNext(StoreInfo(storeUrl, authDomain))
                    emitter.onComplete()
                } else {
                    logger.logDebug(logTag, "!@ No active store with auth domain in db ...")
                    emitter.tryOnError(NoDataError())
                }
            }
        }
    }

    override fun getPreference(storeUrl: String): String? {
        return userInfoDbOperationHelperImpl.getRefreshToken(storeUrl)
    }

    override fun getStoreInfo(): StoreInfo {
        throw UnsupportedOperationException("Not supported...")
    }
}

/*
 * Looks up the active store by asking trusted apps over IPC through the SSO token client, and
 * copies the result into the user-info storage. Each observe method walks the trusted packages in
 * order and stops at the first non-null answer. That answer is written through setStoreUrl before
 * it is emitted, so storage already holds it when subscribers receive it. When no package answers,
 * the stream fails with NoDataError so that callers can fall back. Dependencies are resolved
 * lazily from Koin on first use.
 */
package com.pelvaro.authmanagerlite.userinfo.db

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.sso.SsoTokenClient
import com.pelvaro.authmanagerlite.sso.TrustedAppVerifier
import com.pelvaro.authmanagerlite.userinfo.contracts.StoreInfoProvider
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoStorage
import io.reactivex.Observable
import org.koin.core.qualifier.named

internal class UserInfoIpcDataSource : AMLKoinComponent, StoreInfoProvider {
    private val tag = "UserInfoIPCDataSource"
    private val logger: Logger2 by lazy { getKoin().get() }
    private val context: Context by lazy { getKoin().get() }
    private val trustedAppsProvider: TrustedAppVerifier by lazy { getKoin().get() }
    private val ssoUtils: SsoTokenClient by lazy { getKoin().get() }
    /**
     * Selected by its named qualifier; setStoreUrl writes here through setCurrentUser.
     */
    private val userInfoDbOperationHelperImpl: UserInfoStorage by lazy { getKoin().get(named("userInfoDBHelperName")) }

    override fun observeStoreUrl(): Observable<String> {
        logger.logInfo(tag, "!@ triggering ipc data source...")
        return Observable.create<String> { emitter ->
            var storeUrl: String? = null

            // Observable.create runs this block once per subscription, so each subscriber triggers
            // a fresh lookup. For example, with packages A, B and C, where A returns null and B
            // returns a URL, C is never asked.
            for (pkg in trustedAppsProvider.getTrustedPackages(context)) {
                logger.logInfo(tag, "!@ fetching from app $pkg")
                storeUrl = ssoUtils.getActiveStoreUrl(pkg, "v1/userdetail/activeStore")
                if (storeUrl != null) {
                    break
                }
            }

            if (storeUrl != null) {
                // Write to db
                this.setStoreUrl(storeUrl)
                emitter.onNext(storeUrl)
                emitter.onComplete()
            } else {
                // tryOnError delivers the error only while the emitter is not disposed, so a
                // cancelled subscriber does not push NoDataError to the global RxJava error
                // handler.
                emitter.tryOnError(NoDataError())
            }
        }
    }

    override fun setStoreUrl(url: String) {
        userInfoDbOperationHelperImpl.setCurrentUser(url)
    }

    override fun observeStoreInfo(): Observable<StoreInfo> {
        logger.logInfo(tag, "!@ getActiveStoreInfo triggering ipc data source...")
        return Observable.create<StoreInfo> { emitter ->
            var storeInfo: StoreInfo? = null

            for (pkg in trustedAppsProvider.getTrustedPackages(context)) {
                logger.logInfo(tag, "!@ fetching from app $pkg")
                storeInfo = ssoUtils.getActiveStoreUrlInfo(pkg, "v1/userdetail/activeStore")
                if (storeInfo != null) {
                    break
                }
            }

            if (storeInfo != null) {
                // Write to db
                this.setStoreUrl(storeInfo.storeUrl)
                emitter.onNext(storeInfo)
                emitter.onComplete()
            } else {
                emitter.tryOnError(NoDataError())
            }
        }
    }

    override fun getPreference(storeUrl: String): String? {
        // This source never answers preference lookups, and any caller reaching it gets this
        // exception.
        throw UnsupportedOperationException("Not supported...")
    }

    override fun getStoreInfo(): StoreInfo? {
        // Reads from the SSO client directly, without iterating trusted packages and without
        // writing to storage.
        return ssoUtils.getActiveStoreInfo()
    }
}

package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.model.IWHClientDependency
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class WHClientDependencyImpl : IWHClientDependency, WHKoinComponent {

    private val whGetClientDependency: IWHGetClientDependency by inject(named("whGetClientDependencyName"))

    /**
     * Resolved once, at construction, so the delegate is fixed for this instance's lifetime.
     */
    private val clientDependency: IWHClientDependency = whGetClientDependency.getWHGetClientDependency()

    /**
     * Each method delegates to the client-supplied dependency.
     */
    override fun getOkHttpClientBuilder() = clientDependency.getOkHttpClientBuilder()

    override fun getCookieJar() = clientDependency.getCookieJar()

    override fun getUserAgent() = clientDependency.getUserAgent()
}

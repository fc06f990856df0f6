package com.pelvaro.workspace.helper

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.Koin
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.dsl.koinApplication

object KoinHolder {

    data class WHKoinWrapper(private val koin : Koin) {
        fun getKoin() = koin
    }

    /**
     * Null until initKoin runs, so callers fall back to the global Koin.
     */
    fun getKoin(): Koin ?= koinWrapper?.getKoin()

    @Synchronized
    fun initKoin(context: Context, modules: List<Module>) {
        // Only the first call builds an instance; later contexts and module lists are ignored.
        if(koinWrapper == null) {
            // koinApplication builds a standalone instance without registering it globally, unlike
            // startKoin.
            val koinBuild = koinApplication {
                androidLogger(Level.DEBUG)
                androidContext(context)
                modules(modules)
            }
            koinWrapper =
                WHKoinWrapper(koinBuild.koin)
        }
    }

    private var koinWrapper: WHKoinWrapper? = null
}

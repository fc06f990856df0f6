/*
 * Registers RxJava's IO scheduler and the Android main-thread scheduler under the same Scheduler
 * type, told apart only by their names.
 */
package com.pelvaro.workspace.helper

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object SchedulerModule {

    fun defineModule(module: Module) {
        // Without a qualifier, get<Scheduler>() matches neither definition.
        module.single<Scheduler>(named("defaultIOScheduler")) { Schedulers.io() }
        module.single<Scheduler>(named("defaultAndroidMainThread")) { AndroidSchedulers.mainThread() }
    }
}

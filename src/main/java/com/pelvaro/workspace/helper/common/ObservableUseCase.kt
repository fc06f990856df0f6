/*
 * Base for use cases whose subclasses turn parameters into an Observable; execute subscribes on
 * the injected IO scheduler, observes on the scheduler named defaultAndroidMainThread and stores
 * the subscription, while buildObservable returns it with no schedulers applied.
 */
package com.pelvaro.workspace.helper.common

import com.pelvaro.workspace.helper.WHKoinComponent
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 *
 * Abstract class for a Use Case (Interaction in the domain layer).
 */
abstract class ObservableUseCase<T, E> : WHKoinComponent {

    private val subscribeScheduler: Scheduler by inject(named("defaultIOScheduler"))
    private val observeScheduler: Scheduler by inject(named("defaultAndroidMainThread"))
    /**
     * Holds only the latest subscription made by execute.
     */
    private var disposable: Disposable? = null

    protected abstract fun createObservable(params: T): Observable<E>

    open fun execute(params: T, observer: DisposableObserver<E>) {
        disposable = createObservable(params)
            .subscribeOn(subscribeScheduler)
            .observeOn(observeScheduler)
            .subscribeWith(observer)
    }

    open fun buildObservable(params: T): Observable<E> {
        return createObservable(params)
    }
}

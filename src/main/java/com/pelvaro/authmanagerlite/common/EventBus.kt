/*
 * Routes any object through one shared PublishSubject; eventsOfType subscribers get only later
 * events of that class.
 */
package com.pelvaro.authmanagerlite.common

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object EventBus {

    private val publisher = PublishSubject.create<Any>()

    fun <T : Any> eventsOfType(eventType: Class<T>): Observable<T> =
        publisher.ofType(eventType)

    fun publish(event: Any) =
        publisher.onNext(event)
}

package org.sydevio.retrogamecollector.util.notificationevent

import android.os.Handler
import android.os.Looper
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object RxBus {
    /**
     * PublishSubject keeps no replay; only current subscribers see each event.
     */
    private val publisher = PublishSubject.create<Any>()

    fun publish(event: Any) {
        // Always delivered on the main thread, at least 10 ms later; subscribers added meanwhile
        // still receive it.
        Handler(Looper.getMainLooper()).postDelayed({
            Handler(Looper.getMainLooper()).post {
                publisher.onNext(event)
            }
        }, 10)
    }

    // Listen should return an Observable and not the publisher
    // Using ofType we filter only events that match that class type
    fun <T> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType)
}

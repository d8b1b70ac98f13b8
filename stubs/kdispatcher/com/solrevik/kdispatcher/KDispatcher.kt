// Stand-in for KDispatcher (com.solrevik.kdispatcher): an in-process publish/subscribe; subscribers are called on the main thread.
package com.solrevik.kdispatcher

import android.os.Handler
import android.os.Looper

/** Marks a class that may subscribe. */
interface IKDispatcher

class Notification<T>(val eventName: String, val data: T?)

object KDispatcher {
    private class Subscription(val owner: IKDispatcher, val callback: (Notification<Any?>) -> Unit)

    private val subscriptions = mutableMapOf<String, MutableList<Subscription>>()

    /** Sends data to every subscriber of notif. */
    fun call(notif: String, data: Any?) {
        val targets = synchronized(this) { subscriptions[notif]?.toList() } ?: return
        val notification = Notification<Any?>(notif, data)
        val deliver = Runnable { targets.forEach { it.callback(notification) } }
        if (Looper.myLooper() == Looper.getMainLooper()) deliver.run() else Handler(Looper.getMainLooper()).post(deliver)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun <T> subscribe(owner: IKDispatcher, notif: String, callback: (Notification<T>) -> Unit) = synchronized(this) {
        subscriptions.getOrPut(notif) { mutableListOf() }.add(Subscription(owner, callback as (Notification<Any?>) -> Unit))
        Unit
    }

    internal fun unsubscribeAll(owner: IKDispatcher, notif: String) = synchronized(this) {
        subscriptions[notif]?.removeAll { it.owner === owner }
        Unit
    }
}

fun <T> IKDispatcher.subscribe(notif: String, callback: (Notification<T>) -> Unit) = KDispatcher.subscribe(this, notif, callback)

/** Removes every subscription of this subscriber to notif. */
fun IKDispatcher.unsubscribeAll(notif: String) = KDispatcher.unsubscribeAll(this, notif)

fun IKDispatcher.call(notif: String, data: Any? = null) = KDispatcher.call(notif, data)
